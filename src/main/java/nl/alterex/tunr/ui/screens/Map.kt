/*
 * Shows radio stations as markers on an osmdroid map, with search, country and world chips, a
 * random pick, and a station card or nearby pager. MapScreen keeps the chosen scope (world, place
 * or country) in MutableState holders; sourceKey turns that scope into a key, and loadMapStations
 * fetches the stations for it. The loaded list plus extra stations (random picks, focus requests)
 * is grouped into screen-grid clusters by cluster and redrawn as markers whenever the viewport
 * settles or the selection or playback changes. The helper functions below receive the same state
 * holders and the MapView, so they can change the scope, select a station and move the camera in
 * one step. MapMemory keeps the camera and scope between visits, and the map restores them only
 * within the same app country.
 */
package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.comparisons.compareValues
import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import nl.alterex.tunr.Brand
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.MapRecent
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.flagEmoji
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.stationCount
import nl.alterex.tunr.ui.tvClickable
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

/**
 * Tile edge in pixels for the tile source; cluster's world-size formula uses the same 256.
 */
private const val TILE = 256

/**
 * A dark raster tile source with zoom levels 0 to 19, 256-pixel PNG tiles and three base URLs for
 * the same tile set.
 */
private val CartoDark = object : XYTileSource(
    "CartoDark", 0, 19, TILE, ".png",
    arrayOf(
        "https://a.basemaps.cartocdn.com/dark_all/",
        "https://b.basemaps.cartocdn.com/dark_all/",
        "https://c.basemaps.cartocdn.com/dark_all/"
    )
) {
    // Builds the normal tile URL and adds a key query parameter to it; when the key is blank, the
    // base URL is returned unchanged.
    override fun getTileURLString(pMapTileIndex: Long): String {
        val base = super.getTileURLString(pMapTileIndex)
        // Optional: append ?key=TOKEN to the tile URL
        val key = "YOUR_TILE_API_KEY"
        return if (key.isBlank()) base else "$base?key=$key"
    }
}


/**
 * Builds the key that identifies what is loaded: "world", "near:52.37,4.89" for a place at those
 * coordinates, or "cc:NL" for a country. A null country gives "cc:null". World wins over place,
 * and place wins over country.
 */
internal fun sourceKey(world: Boolean, place: MapPlace?, scoped: String?): String =
    if (world) "world" else if (place != null) "near:${place.lat},${place.lon}" else "cc:$scoped"

/**
 * Fetches the stations for the current scope. World asks geoStations with no country. With no
 * place it asks for the scoped country. A place is searched by distance and, when still empty,
 * falls back to its country's stations.
 */
private suspend fun loadMapStations(world: Boolean, place: MapPlace?, scoped: String?): List<Station> {
    if (world) return RadioBrowser.geoStations(null)

    // With no place, the country code alone decides the fetch, even when it is null.
    val center = place ?: return RadioBrowser.geoStations(scoped)

    // Searches within 50 km (distanceMeters is in metres) first and widens to 150 km only when nothing is
    // found, so dense areas keep a tight result set.
    var list = RadioBrowser.nearStations(center.lat, center.lon, distanceMeters = 50_000)
    if (list.isEmpty()) {
        list = RadioBrowser.nearStations(center.lat, center.lon, distanceMeters = 150_000)
    }
    // A non-empty radius result is used as is; the country fallback below runs only after both
    // radii came back empty.
    if (list.isNotEmpty()) return list

    val code = center.countryCode
    // Only a two-letter country code is sent as a country filter; any other length gives an empty
    // list instead of a request.
    return if (code.length == 2) {
        RadioBrowser.geoStations(code) ?: emptyList()
    } else {
        emptyList()
    }
}

/**
 * Sets up osmdroid's global Configuration from the "osmdroid" shared preferences. MapScreen calls
 * it on the application context before it builds the MapView, so the view starts with these
 * settings.
 */
private fun Context.configureOsmdroid() {
    Configuration.getInstance().apply {
        load(this@configureOsmdroid, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // Send an identifying User-Agent to the tile servers.
        userAgentValue = Brand.userAgent
        // Put the tile cache in app cache dir.
        val base = File(cacheDir, "osmdroid")
        // Tiles are cached under cacheDir/osmdroid/tiles, so the cache lives in storage the system
        // may clear.
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tiles")
    }
}

/**
 * The map's last view and what it showed, kept while the app runs; the map restores it only when
 * [forCountry] is still the app's country.
 */
object MapMemory {
    /**
     * Camera centre saved when the screen was left or a source was first fitted; null means the
     * map has never been shown during this run.
     */
    var center: GeoPoint? = null
    var zoom = 3.0
    /**
     * The app country these values were saved under; MapScreen compares it with the current
     * country before it reuses world, override or place.
     */
    var forCountry: String? = null
    var world = false
    var override: String? = null
    var place: MapPlace? = null
    // The source key (sourceKey) the map was last fitted to.
    var key: String? = null
}

/**
 * Builds the map screen. It remembers one MapView and its scope state, loads stations for the
 * scope, and rebuilds markers whenever the viewport, the stations or the selection change. It then
 * lays out a side list for TV or floating controls over the map for other devices.
 */
@Composable
fun MapScreen() {
    val context = LocalContext.current
    // Pixels per dp; marker sizes and the clustering cell size are scaled by it.
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()

    val ownCountry = currentCountryCode()
    // Restore the last view when staying in the country the app opened in
    // (don't resurrect another country's places).
    val sameCountry = MapMemory.forCountry == ownCountry
    // Each scope value is kept as a MutableState object and read through a delegate, so the helper
    // functions below can write the same state the UI reads.
    val worldState = remember { mutableStateOf(MapMemory.world && sameCountry) }
    var worldWide by worldState
    // A place the user moved to: they asked its country explicitly.
    val overrideState = remember { mutableStateOf(if (sameCountry) MapMemory.override else null) }
    var countryOverride by overrideState
    val placeState = remember { mutableStateOf(if (sameCountry) MapMemory.place else null) }
    var placeOverride by placeState
    // The country shown: the override if set, else the app's own.
    val cc = countryOverride ?: ownCountry

    // Key the load by what changes what is fetched.
    val source = sourceKey(worldWide, placeOverride, cc)
    // The loader runs loadMapStations for the current world, place and country; the source key
    // passed with it is what tells the load that the scope changed.
    val load = rememberLoad(source) { loadMapStations(worldWide, placeOverride, cc) }
    // Stations added outside the loaded source (random picks, map focus),
    // shown alongside it.
    val extraStations = remember { mutableStateListOf<Station>() }
    // Recomputed when the load result changes or extras are added; keying on the size works
    // because extras are only ever added here, never removed.
    val stations: List<Station> = remember(load.value, extraStations.size) {
        val base = (load.value ?: emptyList())
        // Extras already in the loaded list are dropped by uuid, so a station is never shown
        // twice; for example, a random pick that later shows up in the loaded source appears once.
        base + extraStations.filter { extra -> base.none { it.uuid == extra.uuid } }
    }
    // The station whose card is open.
    val selectedState = remember { mutableStateOf<Station?>(null) }
    // Writing null closes the card and pager; writing a station opens them and enlarges its
    // marker.
    var selected by selectedState
    // Re-cluster on zoom/pan end (idle detection), not per frame.
    var viewportTick by remember { mutableIntStateOf(0) }
    val randomBusyState = remember { mutableStateOf(false) }
    val randomBusy by randomBusyState
    // The currently playing station and play state; both feed the marker effect and the pulse
    // animation.
    val playing by RadioController.station.collectAsState()
    val isPlaying by RadioController.isPlaying.collectAsState()

    // The MapView is created once for this composition and reused by AndroidView's factory;
    // osmdroid is configured first so the view starts with that configuration.
    val map = remember {
        context.applicationContext.configureOsmdroid()
        MapView(context).apply {
            setTileSource(CartoDark)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            // Zoom stays between 2 (whole world) and 18 (street level).
            minZoomLevel = 2.0
            maxZoomLevel = 18.0
            // Clamp vertical panning to the tile system's latitude range;
            // the map repeats sideways only.
            isVerticalMapRepetitionEnabled = false
            isHorizontalMapRepetitionEnabled = true
            // Limits vertical scrolling to the tile system's latitude range with no extra margin,
            // so the map cannot be dragged past the poles.
            setScrollableAreaLimitLatitude(MapView.getTileSystem().maxLatitude, MapView.getTileSystem().minLatitude, 0)
            overlayManager.tilesOverlay.setLoadingBackgroundColor(android.graphics.Color.parseColor("#0A0A0C"))
            overlayManager.tilesOverlay.setLoadingLineColor(android.graphics.Color.parseColor("#16161A"))
            setBackgroundColor(android.graphics.Color.parseColor("#0A0A0C"))
            setTilesScaledToDpi(true)
            // TV builds leave the MapView unfocusable, so D-pad focus stays on the Compose
            // controls and station list.
            isFocusable = !Device.isTV()
            // A saved camera from an earlier visit is restored; otherwise the map opens at zoom 3
            // centred at 35°N, 10°E.
            val savedCenter = MapMemory.center
            if (savedCenter != null) {
                controller.setZoom(MapMemory.zoom)
                controller.setCenter(savedCenter)
            } else {
                controller.setZoom(3.0)
                controller.setCenter(GeoPoint(35.0, 10.0))
            }
            // Delayed listener bumps viewportTick once scrolling/zooming settles.
            addMapListener(
                DelayedMapListener(
                    object : MapListener {
                        // Scroll and zoom both only bump the tick; returning false leaves the
                        // event for other listeners.
                        override fun onScroll(event: ScrollEvent?): Boolean {
                            viewportTick++
                            return false
                        }
                        override fun onZoom(event: ZoomEvent?): Boolean {
                            viewportTick++
                            return false
                        }
                    },
                    120,
                ),
            )
        }
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Passes ON_RESUME and ON_PAUSE of the host lifecycle to the MapView for as long as this
    // screen is in composition.
    DisposableEffect(lifecycle, map) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        // Runs when the screen leaves composition: it stops forwarding events and saves the camera
        // and scope into MapMemory so the next visit can restore them.
        onDispose {
            lifecycle.removeObserver(observer)
            // Remember the view for the next visit to this screen.
            MapMemory.center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
            MapMemory.zoom = map.zoomLevelDouble
            MapMemory.forCountry = ownCountry
            MapMemory.world = worldWide
            MapMemory.override = countryOverride
            MapMemory.place = placeOverride
        }
    }

    // Open a loaded source at its fittest zoom, once per source and app run.
    LaunchedEffect(load.value, source) {
        // Waits until a result exists; a null value means nothing has loaded yet.
        val list = load.value ?: return@LaunchedEffect
        // When this source was already fitted and a camera was saved, the user's own view is kept
        // instead of being refitted.
        if (MapMemory.key == source && MapMemory.center != null) return@LaunchedEffect
        MapMemory.key = source
        MapMemory.forCountry = ownCountry
        MapMemory.world = worldWide
        val place = placeOverride
        // A place opens its nearest station. World, or a source with fewer than 2 stations,
        // animates to 30°N, 10°E at zoom 2.6 over 900 ms. Otherwise the camera fits the loaded
        // stations.
        when {
            place != null -> openNearest(map, selectedState, place, list)
            worldWide || list.size < 2 -> map.controller.animateTo(GeoPoint(30.0, 10.0), 2.6, 900L)
            else -> fitTo(map, list)
        }
        // Saves the centre at once, so returning to this screen before it is disposed still counts
        // as a saved camera for the check above.
        MapMemory.center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
    }

    // Center on a station requested through AppState.mapFocus, adding it
    // to the map if it isn't loaded.
    LaunchedEffect(AppState.mapFocus) {
        // The request is cleared as soon as it is read, so each focus request is handled once even
        // if this effect runs again.
        val f = AppState.mapFocus ?: return@LaunchedEffect
        AppState.mapFocus = null
        if (stations.none { it.uuid == f.uuid }) extraStations.add(f)
        selected = f
        // The focus station is assumed to have coordinates; a station without them would throw
        // here.
        map.controller.animateTo(GeoPoint(f.geoLat!!, f.geoLong!!), 10.0, 1200L)
    }

    // The playing station's dot, animated below.
    var pulseDot by remember { mutableStateOf<GlowDotDrawable?>(null) }

    // Rebuild the markers when the viewport settles, the stations change, or
    // the selected/playing station changes. Overlapping stations share a
    // cluster marker; tapping one zooms in while its stations are spread out,
    // otherwise selects the most clicked one.
    LaunchedEffect(viewportTick, stations, selected?.uuid, playing?.uuid) {
        // Groups the stations into clusters for the current zoom and viewport; clusters far
        // outside the view are already dropped by cluster.
        val clusters = cluster(stations, map, density)
        // Only Marker overlays are removed, so the tile layer and any non-marker overlays stay.
        map.overlays.removeAll { it is Marker }
        var newPulse: GlowDotDrawable? = null
        for (c in clusters) {
            val m = Marker(map)
            m.position = GeoPoint(c.lat, c.lon)
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            m.infoWindow = null
            // A single-station marker is a glowing dot. It is 40 dp when playing or selected and
            // 26 dp otherwise, so at density 2.75 a plain dot is (26 × 2.75).toInt() = 71 px.
            // Amber marks a selected station that is not playing; orange is used in every other
            // case.
            if (c.stations.size == 1) {
                val s = c.stations[0]
                val isPlayingPin = playing?.uuid == s.uuid
                val isSelected = selected?.uuid == s.uuid
                val d = GlowDotDrawable(
                    ((if (isPlayingPin || isSelected) 40 else 26) * density).toInt(),
                    if (isSelected && !isPlayingPin) 0xFFFFB020.toInt()
                    else 0xFFFF5A1F.toInt(),
                    isPlayingPin
                )
                // Keeps the playing station's drawable so the pulse effect below can animate that
                // one dot.
                if (isPlayingPin) newPulse = d
                m.icon = d
                m.title = s.displayName
                // Tapping a single-station marker selects it; returning true consumes the tap.
                m.setOnMarkerClickListener { _, _ -> selected = s; true }
            } else {
                m.icon = ClusterDrawable(c.stations.size, density)
                // A cluster tap below zoom 13.5 zooms in by 2.5 levels (at most 16) over 600 ms
                // when its stations are at different coordinates. When they all share one point,
                // or the map is already deep, zooming cannot separate them, so the station with
                // the most clicks is selected.
                m.setOnMarkerClickListener { _, mv ->
                    if (mv.zoomLevelDouble < 13.5 && c.stations.any { it.geoLat != c.stations[0].geoLat || it.geoLong != c.stations[0].geoLong }) {
                        mv.controller.animateTo(GeoPoint(c.lat, c.lon), (mv.zoomLevelDouble + 2.5).coerceAtMost(16.0), 600L)
                    } else {
                        selected = c.stations.maxByOrNull { it.clickCount }
                    }
                    true
                }
            }
            map.overlays.add(m)
        }
        // Null when the playing station is not shown as a single dot, which stops the pulse loop.
        pulseDot = newPulse
        map.invalidate()
    }
    // Animate pulse for the currently playing station's dot.
    LaunchedEffect(pulseDot, isPlaying) {
        val dot = pulseDot ?: return@LaunchedEffect
        val start = System.currentTimeMillis()
        while (true) {
            // The pulse phase repeats every 1400 ms. For example, 2100 ms after the start gives
            // 700 % 1400 = 700, so t is 0.5.
            val t = ((System.currentTimeMillis() - start) % 1400L) / 1400f
            dot.pulse = if (isPlaying) t else 0f
            map.postInvalidate()
            // Redraws every 40 ms while playing; when paused, the dot rests at phase 0 and the
            // loop wakes only every 500 ms.
            delay(if (isPlaying) 40L else 500L)
        }
    }

    // Typing a suggestion keeps focus in the field; choosing one from the panel also clears the
    // search and focus, closing the panel and the keyboard.
    val suggestionCb: (MapSuggestion) -> Unit = { suggestion ->
        handleSuggestion(load, ownCountry, worldState, placeState, overrideState, selectedState, map, suggestion)
    }
    // The search state receives suggestionCb, and the search field also calls suggestionCb
    // directly; the panel uses chooseAndClose instead.
    val mapSearch = rememberMapSearchState(suggestionCb)
    val focusManager = LocalFocusManager.current
    val chooseAndClose: (MapSuggestion) -> Unit = { suggestion ->
        suggestionPicked(mapSearch, focusManager, load, ownCountry, worldState, placeState, overrideState, selectedState, map, suggestion)
    }
    val showPanel = mapSearchPanelVisible(mapSearch)

    // The scope chips and the random-station button, reused by both the TV list and the phone
    // overlay.
    val chips: @Composable () -> Unit = {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val current = placeOverride
            // Shows the chosen place's name when there is one, else the country's flag and
            // localized name; trim removes the space left when there is no flag.
            Chip(
                text = current?.name ?: (flagEmoji(cc) + " " + localizedCountryName(cc, cc)).trim(),
                selected = !worldWide,
                icon = if (current != null) Icons.Rounded.Place else null,
                onClick = {
                    showOwnCountry(load, worldState, placeState, overrideState, selectedState, map)
                },
            )
            // Toggles world view and clears place, country and selection, so leaving world view
            // goes back to the app's own country.
            Chip(
                text = stringResource(R.string.map_world),
                selected = worldWide,
                icon = Icons.Rounded.Public,
                onClick = {
                    worldWide = !worldWide
                    placeOverride = null
                    countryOverride = null
                    selected = null
                },
            )
            // Random station button; shows progress while busy.
            Row(
                modifier = Modifier
                    .tvClickable(CircleShape, 1.06f) { startRandom(scope, randomBusyState, stations, extraStations, map, selectedState) }
                    .background(T.surface)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (randomBusy) {
                    CircularProgressIndicator(modifier = Modifier.size(16.dp), color = T.accent, strokeWidth = 2.dp)
                } else {
                    Icon(Icons.Rounded.Casino, contentDescription = null, modifier = Modifier.size(16.dp), tint = ComposeColor.White)
                }
                Spacer(Modifier.width(6.dp))
                androidx.compose.material3.Text(
                    stringResource(R.string.map_random),
                    color = ComposeColor.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // A small spinner shows next to the chips while a load is running.
            if (load.loading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = T.accent, strokeWidth = 2.dp)
            }
        }
    }

    // The search field with its suggestion panel under it, shown only while the panel is visible;
    // used in the TV station list.
    val searchField: @Composable () -> Unit = {
        MapSearchField(mapSearch, onChoose = suggestionCb)
        if (showPanel) {
            Spacer(Modifier.height(6.dp))
            MapSearchPanel(mapSearch, onChoose = chooseAndClose, maxHeight = 300.dp)
        }
    }

    val failed = load.failed
    val retry = load.retry
    // Selects the station chosen from the TV list. The second argument says whether the pick came
    // from the map itself; TvStationRow always passes false.
    val onTvPick: (Station, Boolean) -> Unit = { s, wasAtMapTile ->
        selected = s
        // A station outside the loaded source gets its own marker.
        if (stations.none { it.uuid == s.uuid }) AppState.mapFocus = s
        // Bring the map to a station that is out of view.
        if (!wasAtMapTile && (map.zoomLevelDouble < 3.0 || !map.boundingBox.contains(s.geoLat!!, s.geoLong!!))) {
            // Moves to zoom 4 only when the map is zoomed out below 3 or the station is outside
            // the visible box. A station outside the source is moved again by the focus effect,
            // which goes to zoom 10.
            map.controller.animateTo(GeoPoint(s.geoLat!!, s.geoLong!!), 4.0, 1200L)
        }
    }

    if (Device.isTV) {
        // TV layout: the station list on the left and the map with rounded corners filling the
        // rest; the selected station's card sits in the map's lower-left corner.
        Row(
            Modifier.fillMaxSize().background(T.bg),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            val mapBox = Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(top = 24.dp, end = 24.dp, bottom = 24.dp)
                .clip(RoundedCornerShape(20.dp))
            TvStationList(stations, failed, retry, searchField, chips, onTvPick)
            Box(mapBox, contentAlignment = Alignment.TopStart) {
                AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
                Attribution(Modifier.align(Alignment.BottomEnd))
                selected?.let { s ->
                    Box(Modifier.align(Alignment.BottomStart).padding(16.dp).widthIn(max = 480.dp)) {
                        TvSelectedCard(s)
                    }
                }
            }
        }
    } else {
        // Phone and tablet layout: the map fills the screen, and the title, search, chips and
        // error overlay its top.
        Box(Modifier.fillMaxSize().background(T.bg), contentAlignment = Alignment.TopStart) {
            // Controls float over the map.
            AndroidView(factory = { map }, modifier = Modifier.fillMaxSize())
            Column(
                modifier = Modifier
                    .statusBarsPadding()
                    .padding(horizontal = Dims.edge, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Wide screens put the title, search column (200 to 420 dp wide) and chips in one
                // row; narrow screens stack them.
                if (isWide()) {
                    // Wide: title, search and chips share one row.
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                        androidx.compose.material3.Text(
                            stringResource(R.string.tab_map),
                            modifier = Modifier.padding(top = 6.dp),
                            style = heading(26.sp),
                        )
                        Spacer(Modifier.width(16.dp))
                        Column(
                            Modifier.weight(1f, fill = false).widthIn(min = 200.dp, max = 420.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            MapSearchField(mapSearch, onChoose = suggestionCb)
                            if (showPanel) {
                                Spacer(Modifier.height(6.dp))
                                MapSearchPanel(mapSearch, onChoose = chooseAndClose, maxHeight = 420.dp)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Box(Modifier.padding(top = 4.dp), contentAlignment = Alignment.TopStart) { chips() }
                    }
                } else {
                    androidx.compose.material3.Text(
                        stringResource(R.string.tab_map),
                        style = heading(26.sp),
                    )
                    Spacer(Modifier.height(8.dp))
                    MapSearchField(mapSearch, onChoose = suggestionCb)
                    if (showPanel) {
                        Spacer(Modifier.height(6.dp))
                        MapSearchPanel(mapSearch, onChoose = chooseAndClose, maxHeight = 340.dp)
                    }
                    Spacer(Modifier.height(8.dp))
                    chips()
                }
                // The retry control shows only when the load failed and there is nothing at all to
                // show, extras included.
                if (load.failed && stations.isEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    ErrorRetry(compact = true, onRetry = load.retry)
                }
            }
            // The nearby pager covers the bottom, so the attribution moves
            // to the top while a station is selected.
            if (selected == null) {
                Attribution(Modifier.align(Alignment.BottomEnd))
            } else {
                Attribution(Modifier.align(Alignment.TopEnd).statusBarsPadding())
            }
            AnimatedVisibility(
                visible = selected != null,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically { it } + fadeIn(),
                exit = slideOutVertically { it } + fadeOut(),
            ) {
                selected?.let { s ->
                    val pageCount = if (placeOverride != null) 7 else 12
                    // Rebuilt when the selection, the station list or the count changes; the
                    // selected station is always page 0.
                    val neighbours = remember(s.uuid, stations, pageCount) {
                        listOf(s) + nearest(s, stations, pageCount)
                    }
                    // Paging pans the map to each settled station and keeps the current zoom;
                    // dismissing clears the selection.
                    NearbyPager(
                        list = neighbours,
                        onDismiss = { selected = null },
                        onPage = { focus ->
                            map.controller.animateTo(GeoPoint(focus.geoLat!!, focus.geoLong!!), map.zoomLevelDouble, 500L)
                        },
                    )
                }
            }
        }
    }
}

/**
 * A dispose result that stops forwarding lifecycle events to a MapView, then pauses and detaches
 * the view. The text and state fields are kept but not read.
 */
private class LifecycleOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val view: MapView,
    private val text: String,
    private val state: MutableState<*>,
    private val search: MutableState<*>,
    private val flag: MutableState<*>,
) : DisposableEffectResult {
    /**
     * The observer is removed first, so no ON_RESUME can reach the view after it has been paused
     * and detached.
     */
    override fun dispose() {
        lifecycle.removeObserver(observer)
        view.onPause()
        view.onDetach()
    }
}

/** Forwards resume/pause of the host lifecycle to the map view while it is shown. */
private fun DisposableEffectScope.mapLifecycleEffect(
    lifecycle: Lifecycle,
    view: MapView,
    text: String,
    state: MutableState<*>,
    search: MutableState<*>,
    flag: MutableState<*>,
): DisposableEffectResult {
    // Forwards only resume and pause; other lifecycle events are ignored.
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_RESUME -> view.onResume()
            Lifecycle.Event.ON_PAUSE -> view.onPause()
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    // An observer added to an already-resumed lifecycle also resumes the view here at once.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
    return LifecycleOnDispose(lifecycle, observer, view, text, state, search, flag)
}

/**
 * Small accessors that read or write the value of a state holder, used by the helpers below.
 */
private fun MutableState<String?>.getCountryCode(): String? = value

private fun MutableState<MapPlace?>.getPlace(): MapPlace? = value

private fun MutableState<Station?>.getSelected(): Station? = value

private fun MutableIntState.getIndex(): Int = intValue

private fun MutableState<Boolean>.getRandomBusy(): Boolean = value

private fun MutableState<Boolean>.setRandomBusy(value: Boolean) {
    this.value = value
}

private fun MutableState<GlowDotDrawable>.getGlowDot(): GlowDotDrawable = value

/**
 * Routes a picked suggestion to a country or place choice.
 */
private fun handleSuggestion(
    loadSt: LoadState<List<Station>>,
    ownCountryCode: String?,
    worldState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    suggestion: MapSuggestion,
) {
    // Place suggestions and recents that carry a place go to choosePlace. Country suggestions and
    // recents without a place go to chooseCountry, with the recent's own label.
    when (suggestion) {
        is MapSuggestion.CountryItem ->
            chooseCountry(loadSt, ownCountryCode, worldState, placeState, countryCodeState, selectedState, view, suggestion.country.code, suggestion.country.localizedName)
        is MapSuggestion.PlaceItem -> choosePlace(view, loadSt, worldState, placeState, countryCodeState, selectedState, suggestion.place)
        is MapSuggestion.RecentItem -> {
            val p = suggestion.recent.place
            if (p != null) {
                choosePlace(view, loadSt, worldState, placeState, countryCodeState, selectedState, p)
            } else {
                chooseCountry(loadSt, ownCountryCode, worldState, placeState, countryCodeState, selectedState, view, suggestion.recent.countryCode, suggestion.recent.label)
            }
        }
    }
}

private fun choosePlace(
    view: MapView,
    loadSt: LoadState<List<Station>>,
    worldState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    place: MapPlace,
) {
    // Every place pick is recorded as a recent search, together with its country code and place.
    Library.addMapSearch(MapRecent(place.name, place.countryCode, place))
    // A repeat pick of the same place, not world-wide, keeps the state unchanged, so no reload would
    // fire; refresh then reopens the nearest station from the stations already loaded.
    val refresh = !worldState.value && placeState.getPlace() == place
    worldState.value = false
    countryCodeState.value = null
    selectedState.value = null
    placeState.value = place
    // Flies to the place at zoom 11 over 1400 ms; a changed place also triggers a new nearby load
    // through the source key.
    view.controller.animateTo(GeoPoint(place.lat, place.lon), 11.0, 1400L)
    // On a repeat pick, only already-loaded stations are used; nothing happens when no load result
    // exists yet.
    if (refresh) loadSt.value?.let { openNearest(view, selectedState, place, it) }
}

private fun chooseCountry(
    loadSt: LoadState<List<Station>>,
    ownCountryCode: String?,
    worldState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    countryCode: String,
    label: String,
) {
    // Normalises the code, so " nl " becomes "NL"; anything that is not two letters is ignored and
    // not recorded.
    val new = countryCode.trim().uppercase()
    if (new.length != 2) return
    Library.addMapSearch(MapRecent(label, new))
    val own = new == ownCountryCode
    // The app's own country is stored as null, so picking it gives the same state and source key
    // as clearing the override.
    val target = if (own) null else new
    // Refresh only when nothing would change: not world-wide, no place, and the same country target.
    // Then the loaded stations are refitted instead of waiting for a reload that never comes.
    val refresh = !worldState.value && placeState.getPlace() == null && countryCodeState.getCountryCode() == target
    worldState.value = false
    placeState.value = null
    countryCodeState.value = target
    selectedState.value = null
    // Refits only when at least 2 stations are loaded, the same limit the load effect uses before
    // fitting.
    if (refresh) loadSt.value?.takeIf { it.size >= 2 }?.let { fitTo(view, it) }
}

/**
 * Handles the own-country chip: it clears world, place and country override, and refits the
 * current stations when that was already the state.
 */
private fun showOwnCountry(
    loadSt: LoadState<List<Station>>,
    worldState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
) {
    // Same rule as chooseCountry: when the own country already shows, not world-wide, refit the
    // current stations rather than changing state.
    val refresh = !worldState.value && placeState.getPlace() == null && countryCodeState.getCountryCode() == null
    worldState.value = false
    placeState.value = null
    countryCodeState.value = null
    selectedState.value = null
    if (refresh) loadSt.value?.takeIf { it.size >= 2 }?.let { fitTo(view, it) }
}

private fun openNearest(
    view: MapView,
    selectedState: MutableState<Station?>,
    place: MapPlace,
    all: List<Station>,
) {
    // Takes the single closest station with coordinates; an empty list or no located stations
    // leaves the selection unchanged.
    val nearest = nearestTo(place.lat, place.lon, all, 1).firstOrNull() ?: return
    selectedState.value = nearest
    // Only pan to the station when it lies far from the chosen place.
    if (distanceKm(place.lat, place.lon, nearest.geoLat!!, nearest.geoLong!!) > 150) {
        view.controller.animateTo(GeoPoint(nearest.geoLat!!, nearest.geoLong!!), 9.0, 1000L)
    }
}

private fun suggestionPicked(
    search: MapSearchState,
    focus: FocusManager,
    loadSt: LoadState<List<Station>>,
    ownCountryCode: String?,
    worldState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    suggestion: MapSuggestion,
) {
    // The suggestion is handled first; clearing the search and focus afterwards closes the panel
    // and the keyboard.
    handleSuggestion(loadSt, ownCountryCode, worldState, placeState, countryCodeState, selectedState, view, suggestion)
    search.clear()
    focus.clearFocus()
}

private fun startRandom(
    scope: CoroutineScope,
    randomBusy: MutableState<Boolean>,
    stations: List<Station>,
    extra: SnapshotStateList<Station>,
    map: MapView,
    selectedState: MutableState<Station?>,
) {
    // A second tap while a random fetch is still running is ignored.
    if (randomBusy.getRandomBusy()) return
    randomBusy.setRandomBusy(true)
    scope.launch {
        // A failed request turns into null through runCatching, so the busy flag is cleared below
        // on success and on failure.
        val random = runCatching { RadioBrowser.randomStation() }.getOrNull()
        randomBusy.setRandomBusy(false)
        random?.let {
            // Uses the station list captured when the button was tapped, both for the duplicate
            // check and for the queue of neighbours.
            if (stations.none { s -> s.uuid == it.uuid }) extra.add(it)
            selectedState.value = it
            map.controller.animateTo(GeoPoint(it.geoLat!!, it.geoLong!!), 9.0, 1800L)
            // Starts playing the random station with a queue of itself followed by its 12 nearest
            // loaded stations.
            RadioController.play(it, listOf(it) + nearest(it, stations, 12))
        }
    }
}

/**
 * Selects a station and zooms to it at level 9 or deeper over 700 ms. Picks that come from the
 * pager only move the map; other picks also start playback with the 12 nearest stations as the
 * queue.
 */
private fun MapView.stationPicked(
    list: List<Station>,
    selectedState: MutableState<Station?>,
    s: Station,
    fromPager: Boolean,
) {
    selectedState.value = s
    controller.animateTo(GeoPoint(s.geoLat!!, s.geoLong!!), zoomLevelDouble.coerceAtLeast(9.0), 700L)
    if (!fromPager) RadioController.play(s, listOf(s) + nearest(s, list, 12))
}

@Composable
private fun NearbyPager(
    list: List<Station>,
    onDismiss: () -> Unit,
    onPage: (Station) -> Unit,
) {
    // Page count is read lazily, so a new list size is picked up without a new pager state; a newly
    // selected station, the list's first, starts a new one at its first page.
    val pager = key(list[0].uuid) { rememberPagerState(pageCount = { list.size }) }
    // Report the station of each newly settled page.
    LaunchedEffect(pager, list) {
        // settledPage changes only after a swipe has finished; distinctUntilChanged stops the same
        // page from panning the map twice.
        snapshotFlow { pager.settledPage }
            .distinctUntilChanged()
            .collect { page -> list.getOrNull(page)?.let(onPage) }
    }
    HorizontalPager(
        state = pager,
        contentPadding = PaddingValues(start = 16.dp, end = 40.dp, bottom = 22.dp),
        pageSpacing = 10.dp,
        modifier = Modifier.fillMaxWidth(),
    ) { page -> MapStationCard(list[page], list, onDismiss) }
}

// Draws the card for one station: its art, name, place, genres and the play and info buttons.
@Composable
private fun MapStationCard(station: Station, list: List<Station>, onClose: () -> Unit) {
    // Reads the playing station and play state, so the card switches between Play and Pause and
    // shows the equalizer only for the current station.
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val cur = current
    val isCur = cur?.uuid == station.uuid
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(T.elevated).padding(12.dp)) {
        StationArt(station, Modifier.size(76.dp), 12.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (isCur && playing) { EqualizerBars(); Spacer(Modifier.width(6.dp)) }
                Text(station.displayName, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Black,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                CircleIconButton(Icons.Rounded.Close, stringResource(R.string.close), size = 28.dp,
                    background = Color.Transparent, onClick = onClose)
            }
            Text(station.placeLine(), color = T.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (station.genresLine.isNotEmpty()) {
                Text(station.genresLine, color = T.secondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val active = isCur && playing
                PillButton(stringResource(if (active) R.string.pause else R.string.play),
                    if (active) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, filled = true) {
                    // The button toggles the current station; for any other station it starts
                    // playback with the whole pager list as the queue.
                    if (isCur) RadioController.togglePlay() else RadioController.play(station, list)
                }
                PillButton(stringResource(R.string.info), Icons.Rounded.Info, filled = true) { Nav.station(station) }
            }
        }
    }
}

@Composable
private fun TvSelectedCard(station: Station) {
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    Row(
        Modifier
            .clip(RoundedCornerShape(18.dp))
            .background(T.elevated.copy(alpha = 0.95f))
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArt(station, Modifier.size(84.dp), corner = 12.dp)
        Spacer(Modifier.width(14.dp))
        Column {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (current?.uuid == station.uuid && playing) {
                    EqualizerBars()
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    station.displayName,
                    style = heading(20.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Text(station.placeLine(), color = T.secondary, fontSize = 14.sp, maxLines = 1)
            if (station.genresLine.isNotEmpty()) {
                Text(station.genresLine, color = T.secondary, fontSize = 13.sp, maxLines = 1)
            }
        }
    }
}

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
    // The focus requester is keyed on whether there are rows, so initial focus is asked for again
    // once stations arrive.
    val requester = rememberInitialFocus(key = topStations.isNotEmpty())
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
        if (loadFailed && topStations.isEmpty()) {
            // The retry button takes the same focus requester, so an empty failed list still has
            // something focused.
            ErrorRetry(compact = true, focusRequester = requester, onRetry = onRetry)
        }
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            // Rows are keyed by uuid so focus and scroll position follow a station when the list
            // is reordered.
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

// A TV list row for a station: choosing it picks the station on the map.
@Composable
private fun TvStationRow(station: Station, focusRequester: FocusRequester?, onAction: (Station, Boolean) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .tvClickable(RoundedCornerShape(12.dp), 1.03f, focusRequester) { onAction(station, false) }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StationArt(station, Modifier.size(48.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(station.displayName, color = T.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(station.placeLine(), color = T.secondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * Sorts by click count from high to low, because the comparator compares the second station with
 * the first; clicks 5, 20 and 1 become 20, 5, 1. sortedWith is stable, so ties keep their order.
 */
private fun sortedByClickCount(list: List<Station>): List<Station> {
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

/**
 * Fits the camera to the middle 90% of the stations' latitudes and longitudes, widening very small
 * boxes and clamping to map limits. It waits for the first layout when the view has no size yet.
 */
private fun fitTo(view: MapView, list: List<Station>) {
    // Value at the given fraction of a sorted list
    fun pct(values: List<Double>, fraction: Double): Double {
        // Index is (size − 1) × fraction, truncated; with 10 values, 0.95 gives index 8 and 0.05
        // gives index 0. A single value gives index 0 for both.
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
    // Stations without any latitude leave the camera untouched.
    if (sortedLats.isEmpty()) {
        return
    }
    // Use the 5th..95th percentile so outliers don't widen the view
    var north: Double = pct(sortedLats, 0.95)
    var south: Double = pct(sortedLats, 0.05)
    var east: Double = pct(sortedLons, 0.95)
    var west: Double = pct(sortedLons, 0.05)
    // A spread under 0.5° gets 0.5° added on each side. For example, north 52.4 and south 52.2
    // become 52.9 and 51.7, so a single city is not shown at street zoom.
    if (north - south < 0.5) {
        north += 0.5
        south -= 0.5
    }
    if (east - west < 0.5) {
        east += 0.5
        west -= 0.5
    }
    // The box is clamped to ±84° latitude and ±179° longitude so it stays inside the map's
    // scrollable area.
    val box = BoundingBox(
        north.coerceAtMost(84.0), east.coerceAtMost(179.0),
        south.coerceAtLeast(-84.0), west.coerceAtLeast(-179.0)
    )
    // Zooms to the box with animation and an 80 px border; runCatching swallows any failure from
    // the map view.
    val zoom = {
        runCatching {
            view.zoomToBoundingBox(box, true, 80)
        }
        Unit
    }
    // zoomToBoundingBox needs the view's size, so before the first layout the zoom is deferred to
    // the first-layout listener.
    if (view.isLayoutOccurred) {
        zoom()
    } else {
        view.addOnFirstLayoutListener { _, _, _, _, _ -> zoom() }
    }
}

/**
 * Groups visible stations into square grid cells about 56 dp wide in Web Mercator pixel space.
 * Each cell becomes one cluster at its stations' average position. From zoom 14.5 on, every
 * station is its own cluster.
 */
internal fun cluster(stations: List<Station>, view: MapView, density: Float): List<Cluster> {
    if (stations.isEmpty()) {
        return emptyList<Cluster>()
    }
    val zoomLevelDouble = view.zoomLevelDouble
    // World width in pixels at the current zoom
    val worldSize = 2.0.pow(zoomLevelDouble) * 256.0
    // The cell is 56 dp in pixels; at density 2.0 that is 112 px.
    val cellSize = density * 56.0
    val boundingBox = view.boundingBox
    val latPad = (boundingBox.latNorth - boundingBox.latSouth) * 0.25
    val lonSpan = boundingBox.lonEast - boundingBox.lonWest
    // A zero or negative longitude span, as when the view wraps past ±180°, is treated as 360° for
    // the pad.
    val lonPad = (if (lonSpan <= 0.0) 360.0 else lonSpan) * 0.25
    // Keep stations inside the visible area plus a margin
    val visible = ArrayList<Station>()
    for (station in stations) {
        val geoLat = station.geoLat!!
        val geoLong = station.geoLong!!
        // Keeps stations within the view plus 25% of its height and width on each side. The
        // longitude test is skipped when the view spans 300° or more, or wraps across ±180° with
        // west greater than east. Every station is assumed to have coordinates here.
        if (geoLat <= boundingBox.latNorth + latPad && geoLat >= boundingBox.latSouth - latPad &&
            (boundingBox.lonEast - boundingBox.lonWest >= 300.0 ||
                boundingBox.lonWest > boundingBox.lonEast ||
                geoLong <= boundingBox.lonEast + lonPad && geoLong >= boundingBox.lonWest - lonPad)
        ) {
            visible.add(station)
        }
    }
    // Deep zoom skips grouping, so close stations stay as separate, tappable markers.
    if (zoomLevelDouble >= 14.5) {
        return visible.map { station ->
            val geoLat = station.geoLat!!
            val geoLong = station.geoLong!!
            Cluster(geoLat, geoLong, listOf(station))
        }
    }
    val cells = LinkedHashMap<Long, MutableList<Station>>()
    for (station in visible) {
        val geoLat = station.geoLat!!
        // Latitude is clamped to ±85° before the Mercator formula, which grows without limit
        // toward the poles.
        val clampedLat = geoLat.coerceIn(-85.0, 85.0)
        val geoLong = station.geoLong!!
        // Web Mercator world pixel coordinates
        val x = (geoLong + 180.0) / 360.0 * worldSize
        val latRad = clampedLat * PI / 180.0
        // At zoom 3 with 112 px cells, a station at 0°, 0° gets x = 1024 and y = (1 − ln(0 + 1) /
        // π) / 2 × 2048 = 1024, which is column 9 and row 9.
        val y = (1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / PI) / 2.0 * worldSize
        // Grid cell column in the high 32 bits, row in the low 32 bits
        val key: Long =
            (Math.floor(x / cellSize).toLong() shl 32) or (Math.floor(y / cellSize).toLong() and 0xffffffffL)
        // LinkedHashMap keeps clusters in the order their first station appears, so marker order
        // follows the station list.
        val cell = cells.getOrPut(key) { ArrayList() }
        cell.add(station)
    }
    return cells.values.map { group ->
        val averageLat = group.map { it.geoLat!! }.average()
        val averageLong = group.map { it.geoLong!! }.average()
        // The cluster sits at the plain average of its stations' coordinates, not at the centre of
        // its cell.
        Cluster(averageLat, averageLong, group)
    }
}

// Ranks stations by squared distance with longitude scaled by cos(latitude),
// a cheap flat-earth approximation that is good enough for ordering.
internal fun nearestTo(lat: Double, lon: Double, all: List<Station>, n: Int): List<Station> {
    // At 60° latitude the scale is 0.5, so 1° of longitude counts like 0.5° of latitude; stations
    // without coordinates are skipped.
    val meridianScale = cos(PI * lat / 180.0)

    return all.asSequence()
        .filter { it.hasGeo }
        .map { it to (it.geoLat!! - lat).pow(2) + ((it.geoLong!! - lon) * meridianScale).pow(2) }
        .sortedBy { it.second }
        .take(n)
        .map { it.first }
        .toList()
}

/**
 * Great-circle distance in kilometres on a sphere of radius 6371 km; 1° of latitude along a
 * meridian comes out at about 111.2 km.
 */
internal fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rEarth = 6371.0
    val dLat = (lat2 - lat1) * (PI / 180.0)
    val dLon = (lon2 - lon1) * (PI / 180.0)
    // a is clamped to 0..1 so rounding can never push asin outside its domain.
    val a = (sin(dLat / 2).pow(2) +
            cos(lat1 * (PI / 180.0)) * cos(lat2 * (PI / 180.0)) * sin(dLon / 2).pow(2)).coerceIn(0.0, 1.0)
    val c = 2 * asin(sqrt(a))
    return rEarth * c // Haversine formula for distance between two points on a sphere.
}

// Same ranking as nearestTo, centred on a station and excluding that station itself.
internal fun nearest(s: Station, all: List<Station>, n: Int): List<Station> {
    // A station without coordinates has no neighbours, so an empty list is returned.
    val lat = s.geoLat ?: return emptyList()
    val lon = s.geoLong ?: return emptyList()
    val meridianScale = cos(lat * PI / 180.0)

    return all.asSequence()
        .filter { it.uuid != s.uuid && it.hasGeo }
        .map { it to (it.geoLat!! - lat).pow(2) + ((it.geoLong!! - lon) * meridianScale).pow(2) }
        .sortedBy { it.second }
        .take(n)
        .map { it.first }
        .toList()
}
