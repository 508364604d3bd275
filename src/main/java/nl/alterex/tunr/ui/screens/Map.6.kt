package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.stationCount
import org.osmdroid.util.BoundingBox
import org.osmdroid.views.MapView
import kotlin.comparisons.compareValues
import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

@Composable
private fun TvStationList(
    stations: List<Station>,
    loadFailed: Boolean,
    onRetry: () -> Unit,
    primaryControls: @Composable () -> Unit,
    secondaryControls: @Composable () -> Unit,
    onStationClick: (Station, Boolean) -> Unit
) {
    // Most-clicked stations first, at most 300
    val topStations = remember(stations) { sortedByClickCount(stations).take(300) }
    val requester = rememberInitialFocus(ready = topStations.isNotEmpty())
    Column(
        modifier = Modifier
            .width(360.dp)
            .fillMaxHeight()
            .padding(start = 24.dp, top = 24.dp, end = 12.dp)
    ) {
        Text(stringResource(R.string.tab_map), style = heading(30.sp))
        Spacer(Modifier.height(10.dp))
        primaryControls()
        Spacer(Modifier.height(10.dp))
        secondaryControls()
        Spacer(Modifier.height(10.dp))
        Text(
            stationCount(topStations.size),
            color = T.secondary,
            fontSize = 13.sp
        )
        Spacer(Modifier.height(6.dp))
        // The retry control shows only when loading failed and there is nothing to list; it takes
        // the initial focus that the first row would otherwise hold.
        if (loadFailed && topStations.isEmpty()) {
            ErrorRetry(compact = true, focusRequester = requester, onRetry = onRetry)
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Keying rows by uuid keeps focus and row state attached to the right station when the
            // order changes.
            itemsIndexed(topStations, key = { _, s -> s.uuid }) { index, station ->
                TvStationRow(
                    station = station,
                    focusRequester = if (index == 0) requester else null,
                    onAction = onStationClick
                )
            }
        }
    }
}

private fun sortedByClickCount(list: List<Station>): List<Station> {
    // The arguments are swapped, so higher click counts sort first.
    return list.sortedWith(Comparator { o, o1 ->
        compareValues(o1.clickCount, o.clickCount)
    })
}

@Composable
private fun Attribution(modifier: Modifier = Modifier) {
    Text(
        stringResource(R.string.map_attribution),
        modifier = modifier
            .padding(6.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.Black.copy(alpha = 0.55f))
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.White.copy(alpha = 0.75f),
        fontSize = 10.sp
    )
}

private fun fitTo(view: MapView, list: List<Station>) {
    // Value at the given fraction of a sorted list
    fun pct(values: List<Double>, fraction: Double): Double {
        // For 21 values and 0.95 the index is (20 * 0.95).toInt() = 19; the clamp keeps the index
        // in range for a single value.
        return values[(((values.size - 1) * fraction).toInt()).coerceIn(0, values.size - 1)]
    }

    val latitudes = ArrayList<Double>()
    for (station in list) {
        val geoLat = station.geoLat
        if (geoLat != null) {
            latitudes.add(geoLat)
        }
    }
    val sortedLats = latitudes.sorted()
    val longitudes = ArrayList<Double>()
    for (station in list) {
        val geoLong = station.geoLong
        if (geoLong != null) {
            longitudes.add(geoLong)
        }
    }
    val sortedLons = longitudes.sorted()
    // With no latitudes the view is left unchanged; longitudes are not checked here, so a list
    // with latitudes but no longitudes would fail in pct.
    if (sortedLats.isEmpty()) {
        return
    }
    // Use the 5th..95th percentile so outliers don't widen the view
    var north: Double = pct(sortedLats, 0.95)
    var south: Double = pct(sortedLats, 0.05)
    var east: Double = pct(sortedLons, 0.95)
    var west: Double = pct(sortedLons, 0.05)
    // A spread under half a degree is widened by one degree in total, so a single city does not
    // zoom in all the way.
    if (north - south < 0.5) {
        north += 0.5
        south -= 0.5
    }
    if (east - west < 0.5) {
        east += 0.5
        west -= 0.5
    }
    // Clamping to plus or minus 84 and 179 keeps the box inside what the map can show.
    val box = BoundingBox(
        north.coerceAtMost(84.0), east.coerceAtMost(179.0),
        south.coerceAtLeast(-84.0), west.coerceAtLeast(-179.0)
    )
    val zoom = {
        runCatching {
            // Any failure from zoomToBoundingBox is swallowed and the view stays where it was.
            view.zoomToBoundingBox(box, true, 80)
        }
        Unit
    }
    // Before the first layout the view has no size to fit into, so the zoom waits for the
    // first-layout callback.
    if (view.isLayoutOccurred) {
        zoom()
    } else {
        view.addOnFirstLayoutListener { _, _, _, _, _ -> zoom() }
    }
}

private fun cluster(stations: List<Station>, view: MapView, density: Float): List<Cluster> {
    if (stations.isEmpty()) {
        return emptyList<Cluster>()
    }
    val zoomLevelDouble = view.zoomLevelDouble
    // World width in pixels at the current zoom
    val worldSize = 2.0.pow(zoomLevelDouble) * 256.0
    // One grid cell spans 56 dp, so at density 2.0 it is 112 world pixels wide.
    val cellSize = density * 56.0
    val boundingBox = view.boundingBox
    val latPad = (boundingBox.latNorth - boundingBox.latSouth) * 0.25
    val lonSpan = boundingBox.lonEast - boundingBox.lonWest
    // A zero or negative longitude span means the view wraps the antimeridian, so the full 360
    // degrees is used for the margin.
    val lonPad = (if (lonSpan <= 0.0) 360.0 else lonSpan) * 0.25
    // Keep stations inside the visible area plus a margin
    val visible = ArrayList<Station>()
    for (station in stations) {
        // Every station passed in must have both coordinates, or this throws.
        val geoLat = station.geoLat!!
        val geoLong = station.geoLong!!
        // A view 300 or more degrees wide, or one whose west edge lies east of its east edge,
        // crosses the antimeridian, so longitude is not filtered at all.
        if (geoLat <= boundingBox.latNorth + latPad && geoLat >= boundingBox.latSouth - latPad &&
            (boundingBox.lonEast - boundingBox.lonWest >= 300.0 ||
                boundingBox.lonWest > boundingBox.lonEast ||
                geoLong <= boundingBox.lonEast + lonPad && geoLong >= boundingBox.lonWest - lonPad)
        ) {
            visible.add(station)
        }
    }
    // At zoom 14.5 and above each visible station gets its own cluster, with no grid merging.
    if (zoomLevelDouble >= 14.5) {
        return visible.map { station ->
            val geoLat = station.geoLat!!
            val geoLong = station.geoLong!!
            Cluster(geoLat, geoLong, listOf(station))
        }
    }
    // LinkedHashMap keeps clusters in the order their first station was seen.
    val cells = LinkedHashMap<Long, MutableList<Station>>()
    for (station in visible) {
        val geoLat = station.geoLat!!
        val clampedLat = geoLat.coerceIn(-85.0, 85.0)
        val geoLong = station.geoLong!!
        // Web Mercator world pixel coordinates
        val x = (geoLong + 180.0) / 360.0 * worldSize
        val latRad = clampedLat * 3.141592653589793 / 180.0
        // Y is 0 at the top edge and grows southward; at latitude 0 it is worldSize / 2, at the 85
        // clamp it is near 0, so the latitude must be clamped or tan and 1/cos blow up toward the
        // poles.
        val y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / 3.141592653589793) / 2.0 * worldSize
        // Grid cell column in the high 32 bits, row in the low 32 bits
        val key: Long =
            (Math.floor(x / cellSize).toLong() shl 32) or (Math.floor(y / cellSize).toLong() and 0xffffffffL)
        val cell = cells.getOrPut(key) { ArrayList() }
        cell.add(station)
    }
    // A cluster sits at the plain mean of its members' coordinates, not at its cell centre.
    return cells.values.map { group ->
        val averageLat = group.map { it.geoLat!! }.average()
        val averageLong = group.map { it.geoLong!! }.average()
        Cluster(averageLat, averageLong, group)
    }
}

private class Cluster(
    val lat: Double,
    val lon: Double,
    val stations: List<Station>
)
