package nl.alterex.tunr.ui.screens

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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Casino
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.flagEmoji
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.tvClickable
import nl.alterex.tunr.ui.rememberLoad

import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker

@Composable
fun MapScreen() {
    val context = LocalContext.current
    val density = LocalDensity.current.density
    val scope = rememberCoroutineScope()

    val ownCountry = currentCountryCode()
    // Restore the last view when staying in the country the app opened in
    // (don't resurrect another country's places).
    val sameCountry = MapMemory.forCountry == ownCountry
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
    val load = rememberLoad(source) { loadMapStations(worldWide, placeOverride, cc) }
    // Stations added outside the loaded source (random picks, map focus),
    // shown alongside it.
    val extraStations = remember { mutableStateListOf<Station>() }
    // An unfinished or failed load counts as an empty list, so extras still show on their own.
    val stations: List<Station> = remember(load.value, extraStations.size) {
        val base = (load.value ?: emptyList())
        // Extras whose uuid is already in the loaded list are dropped, so a station never gets two
        // markers; the key is the extras' size, so replacing one extra in place would not
        // recompute.
        base + extraStations.filter { extra -> base.none { it.uuid == extra.uuid } }
    }
    // The station whose card is open.
    val selectedState = remember { mutableStateOf<Station?>(null) }
    var selected by selectedState
    // Re-cluster on zoom/pan end (idle detection), not per frame.
    var viewportTick by remember { mutableIntStateOf(0) }
    val randomBusyState = remember { mutableStateOf(false) }
    val randomBusy by randomBusyState
    val playing by RadioController.station.collectAsState()
    val isPlaying by RadioController.isPlaying.collectAsState()

    val map = remember {
        configureOsmdroid(context.applicationContext)
        MapView(context).apply {
            setTileSource(CartoDark)
            setMultiTouchControls(true)
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            minZoomLevel = 2.0
            maxZoomLevel = 18.0
            // Clamp vertical panning to the tile system's latitude range;
            // the map repeats sideways only.
            isVerticalMapRepetitionEnabled = false
            isHorizontalMapRepetitionEnabled = true
            // Vertical panning stays within the tile system's latitude range with no extra margin,
            // so the map never scrolls past the poles.
            setScrollableAreaLimitLatitude(MapView.getTileSystem().maxLatitude, MapView.getTileSystem().minLatitude, 0)
            overlayManager.tilesOverlay.setLoadingBackgroundColor(android.graphics.Color.parseColor("#0A0A0C"))
            overlayManager.tilesOverlay.setLoadingLineColor(android.graphics.Color.parseColor("#16161A"))
            setBackgroundColor(android.graphics.Color.parseColor("#0A0A0C"))
            setTilesScaledToDpi(true)
            // On TV the map view takes no focus, so the D-pad moves between the Compose list and
            // controls instead.
            isFocusable = !Device.isTV()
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
                        override fun onScroll(event: ScrollEvent?): Boolean {
                            // These run once the map has been still for 120 ms, not on every
                            // frame; each bump reruns the clustering effect.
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
    // Forward resume and pause to the MapView so its tile loading follows the screen's lifecycle.
    DisposableEffect(lifecycle, map) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> map.onResume()
                Lifecycle.Event.ON_PAUSE -> map.onPause()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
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
        val list = load.value ?: return@LaunchedEffect
        // Skip the refit when this source was already opened and a view is saved, so returning to
        // the screen keeps the user's pan and zoom instead of jumping back to the fitted view.
        if (MapMemory.key == source && MapMemory.center != null) return@LaunchedEffect
        MapMemory.key = source
        MapMemory.forCountry = ownCountry
        MapMemory.world = worldWide
        val place = placeOverride
        when {
            // A chosen place opens on the stations nearest to it rather than on all loaded
            // stations.
            place != null -> map.openNearest(selectedState, place, list)
            // A world view, or a source with fewer than two stations, has no useful bounds to fit,
            // so the map shows a fixed wide view instead.
            worldWide || list.size < 2 -> map.controller.animateTo(GeoPoint(30.0, 10.0), 2.6, 900L)
            else -> map.fitTo(list)
        }
        // Store the center right after moving so a later visit counts this source as already
        // opened; animateTo may still be running, so this can be the start point rather than the
        // end.
        MapMemory.center = GeoPoint(map.mapCenter.latitude, map.mapCenter.longitude)
    }

    // Center on a station requested through AppState.mapFocus, adding it
    // to the map if it isn't loaded.
    LaunchedEffect(AppState.mapFocus) {
        // Clear the request before acting on it so the same station is not handled again when this
        // effect restarts.
        val f = AppState.mapFocus ?: return@LaunchedEffect
        AppState.mapFocus = null
        if (stations.none { it.uuid == f.uuid }) extraStations.add(f)
        selected = f
        // Force-unwrapped coordinates: any station sent through mapFocus must have both latitude
        // and longitude.
        map.controller.animateTo(GeoPoint(f.geoLat!!, f.geoLong!!), 10.0, 1200L)
    }

    // The playing station's dot, animated below.
    var pulseDot by remember { mutableStateOf<GlowDotDrawable?>(null) }

    // Rebuild the markers when the viewport settles, the stations change, or
    // the selected/playing station changes. Overlapping stations share a
    // cluster marker; tapping one zooms in while its stations are spread out,
    // otherwise selects the most clicked one.
    LaunchedEffect(viewportTick, stations, selected?.uuid, playing?.uuid) {
        val clusters = cluster(stations, map, density)
        // Only Marker overlays are removed; the tiles overlay and any other overlays stay in
        // place.
        map.overlays.removeAll { it is Marker }
        var newPulse: GlowDotDrawable? = null
        for (c in clusters) {
            val m = Marker(map)
            m.position = GeoPoint(c.lat, c.lon)
            m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            m.infoWindow = null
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
                // Only a single playing pin gets the pulse; a playing station inside a cluster has
                // no dot of its own, so pulseDot becomes null and the animation stops.
                if (isPlayingPin) newPulse = d
                m.icon = d
                m.title = s.displayName
                m.setOnMarkerClickListener { _, _ -> selected = s; true }
            } else {
                m.icon = ClusterDrawable(c.stations.size, density)
                m.setOnMarkerClickListener { _, mv ->
                    if (mv.zoomLevelDouble < 13.5 && c.stations.any { it.geoLat != c.stations[0].geoLat || it.geoLong != c.stations[0].geoLong }) {
                        // Each tap adds 2.5 zoom levels, capped at 16; from zoom 12 the map
                        // animates to 14.5, and from 15 it stops at 16.
                        mv.controller.animateTo(GeoPoint(c.lat, c.lon), (mv.zoomLevelDouble + 2.5).coerceAtMost(16.0), 600L)
                    } else {
                        // Among coinciding stations, the one with the highest clickCount is shown;
                        // an empty cluster would select nothing.
                        selected = c.stations.maxByOrNull { it.clickCount }
                    }
                    true
                }
            }
            map.overlays.add(m)
        }
        // Setting pulseDot restarts the pulse effect for the new drawable, because the old
        // drawable was replaced by this rebuild.
        pulseDot = newPulse
        map.invalidate()
    }
    // Animate pulse for the currently playing station's dot.
    LaunchedEffect(pulseDot, isPlaying) {
        val dot = pulseDot ?: return@LaunchedEffect
        val start = System.currentTimeMillis()
        // The loop runs until isPlaying or pulseDot changes, or the screen leaves composition,
        // each of which cancels it.
        while (true) {
            // The pulse phase loops from 0 to 1 every 1400 ms; at 700 ms past start it is 0.5.
            val t = ((System.currentTimeMillis() - start) % 1400L) / 1400f
            dot.pulse = if (isPlaying) t else 0f
            map.postInvalidate()
            // About 25 frames a second while playing; when stopped the dot is held at phase 0 and
            // checked every half second.
            delay(if (isPlaying) 40L else 500L)
        }
    }

    // Typing a suggestion keeps focus in the field; choosing one from the panel also clears focus
    // to close the keyboard.
    val suggestionCb: (MapSuggestion) -> Unit = { suggestion ->
        handleSuggestion(load, ownCountry, worldState, placeState, overrideState, selectedState, map, suggestion)
    }
    val mapSearch = rememberMapSearchState(suggestionCb)
    val focusManager = LocalFocusManager.current
    val chooseAndClose: (MapSuggestion) -> Unit = { suggestion ->
        focusManager.clearFocus()
        handleSuggestion(load, ownCountry, worldState, placeState, overrideState, selectedState, map, suggestion)
    }
    val showPanel = mapSearchPanelVisible(mapSearch)

    val chips: @Composable () -> Unit = {
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val current = placeOverride
            Chip(
                text = current?.name ?: (flagEmoji(cc) + " " + localizedCountryName(cc, cc)).trim(),
                selected = !worldWide,
                icon = if (current != null) Icons.Rounded.Place else null,
                onClick = {
                    showOwnCountry(load, worldState, placeState, overrideState, selectedState, map)
                },
            )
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
                    .tvClickable(CircleShape, 1.06f) { random(scope, randomBusyState, stations, extraStations, map, selectedState) }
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
            if (load.loading) {
                CircularProgressIndicator(modifier = Modifier.size(18.dp), color = T.accent, strokeWidth = 2.dp)
            }
        }
    }

    val searchField: @Composable () -> Unit = {
        MapSearchField(mapSearch, onSuggestion = suggestionCb)
        if (showPanel) {
            Spacer(Modifier.height(6.dp))
            MapSearchPanel(mapSearch, onChosen = chooseAndClose, maxHeight = 300.dp)
        }
    }

    val failed = load.failed
    val retry = load.retry
    val onTvPick: (Station, Boolean) -> Unit = { s, wasAtMapTile ->
        selected = s
        // A station outside the loaded source gets its own marker.
        if (stations.none { it.uuid == s.uuid }) AppState.mapFocus = s
        // Bring the map to a station that is out of view.
        if (!wasAtMapTile && (map.zoomLevelDouble < 3.0 || !map.boundingBox.contains(s.geoLat!!, s.geoLong!!))) {
            map.controller.animateTo(GeoPoint(s.geoLat!!, s.geoLong!!), 4.0, 1200L)
        }
    }

    if (Device.isTV()) {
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
                            MapSearchField(mapSearch, onSuggestion = suggestionCb)
                            if (showPanel) {
                                Spacer(Modifier.height(6.dp))
                                MapSearchPanel(mapSearch, onChosen = chooseAndClose, maxHeight = 420.dp)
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
                    MapSearchField(mapSearch, onSuggestion = suggestionCb)
                    if (showPanel) {
                        Spacer(Modifier.height(6.dp))
                        MapSearchPanel(mapSearch, onChosen = chooseAndClose, maxHeight = 340.dp)
                    }
                    Spacer(Modifier.height(8.dp))
                    chips()
                }
                // The error row shows only when nothing is on the map; stale or extra stations
                // hide it.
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
                    val neighbours = remember(s.uuid, stations, pageCount) {
                        listOf(s) + nearest(s, stations, pageCount)
                    }
                    NearbyPager(
                        stations = neighbours,
                        onClose = { selected = null },
                        onFocus = { focus ->
                            map.controller.animateTo(GeoPoint(focus.geoLat!!, focus.geoLong!!), map.zoomLevelDouble, 500L)
                        },
                    )
                }
            }
        }
    }
}
