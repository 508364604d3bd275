package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.MapRecent
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.LoadState
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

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
     * Pauses and detaches the map when the effect leaves composition; the observer is removed
     * first so no late event resumes the view.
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
    val observer = LifecycleEventObserver { _, e ->
        when (e) {
            Lifecycle.Event.ON_RESUME -> view.onResume()
            Lifecycle.Event.ON_PAUSE -> view.onPause()
            else -> Unit
        }
    }
    lifecycle.addObserver(observer)
    // If the host is already resumed, no ON_RESUME event will arrive, so the map is resumed here
    // directly.
    if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) view.onResume()
    return LifecycleOnDispose(lifecycle, observer, view, text, state, search, flag)
}

private fun MutableState<Boolean>.getBusy(): Boolean = value

private fun MutableState<Boolean>.setBusy(value: Boolean) {
    this.value = value
}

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
    busyState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    suggestion: MapSuggestion,
) {
    when (suggestion) {
        is MapSuggestion.CountryItem ->
            chooseCountry(loadSt, ownCountryCode, busyState, placeState, countryCodeState, selectedState, view, suggestion.country.code, suggestion.country.localizedName)
        is MapSuggestion.PlaceItem -> choosePlace(view, loadSt, busyState, placeState, countryCodeState, selectedState, suggestion.place)
        is MapSuggestion.RecentItem -> {
            // A recent entry with a place goes to that place; otherwise it is treated as a country
            // search using its stored code and label.
            val p = suggestion.recent.place
            if (p != null) {
                choosePlace(view, loadSt, busyState, placeState, countryCodeState, selectedState, p)
            } else {
                chooseCountry(loadSt, ownCountryCode, busyState, placeState, countryCodeState, selectedState, view, suggestion.recent.countryCode, suggestion.recent.label)
            }
        }
    }
}

private fun choosePlace(
    view: MapView,
    loadSt: LoadState<List<Station>>,
    busyState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    place: MapPlace,
) {
    Library.addMapSearch(MapRecent(place.name, place.countryCode, place))
    // A repeat pick of the same place while idle keeps the state unchanged, so no reload would
    // fire; refresh then reopens the nearest station from the stations already loaded.
    val refresh = !busyState.getBusy() && placeState.getPlace() == place
    busyState.setBusy(false)
    countryCodeState.setCountryCode(null)
    selectedState.setSelected(null)
    placeState.setPlace(place)
    view.controller.animateTo(GeoPoint(place.lat, place.lon), 11.0, 1400L)
    if (refresh) loadSt.value?.let { openNearest(view, selectedState, place, it) }
}

private fun chooseCountry(
    loadSt: LoadState<List<Station>>,
    ownCountryCode: String?,
    busyState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    countryCode: String,
    label: String,
) {
    val new = countryCode.trim().uppercase()
    // Codes that are not exactly two letters after trimming are ignored, and nothing is recorded
    // in recent searches.
    if (new.length != 2) return
    Library.addMapSearch(MapRecent(label, new))
    val own = new == ownCountryCode
    // The own country is stored as null, so choosing it matches the default view that
    // showOwnCountry sets.
    val target = if (own) null else new
    // Refresh only when nothing would change: idle, no place set, and the same country target.
    // Then the loaded stations are refitted instead of waiting for a reload that never comes.
    val refresh = !busyState.getBusy() && placeState.getPlace() == null && countryCodeState.getCountryCode() == target
    busyState.setBusy(false)
    placeState.setPlace(null)
    countryCodeState.setCountryCode(target)
    selectedState.setSelected(null)
    // Fitting needs at least two stations; with fewer there is no span to fit.
    if (refresh) loadSt.value?.takeIf { it.size >= 2 }?.let { fitTo(view, it) }
}

private fun showOwnCountry(
    loadSt: LoadState<List<Station>>,
    busyState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
) {
    // Same rule as chooseCountry: when already showing the own country while idle, refit the
    // current stations rather than changing state.
    val refresh = !busyState.getBusy() && placeState.getPlace() == null && countryCodeState.getCountryCode() == null
    busyState.setBusy(false)
    placeState.setPlace(null)
    countryCodeState.setCountryCode(null)
    selectedState.setSelected(null)
    if (refresh) loadSt.value?.takeIf { it.size >= 2 }?.let { fitTo(view, it) }
}

private fun openNearest(
    view: MapView,
    selectedState: MutableState<Station?>,
    place: MapPlace,
    all: List<Station>,
) {
    val nearest = nearestTo(place.lat, place.lon, all, 1).firstOrNull() ?: return
    selectedState.setSelected(nearest)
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
    busyState: MutableState<Boolean>,
    placeState: MutableState<MapPlace?>,
    countryCodeState: MutableState<String?>,
    selectedState: MutableState<Station?>,
    view: MapView,
    suggestion: MapSuggestion,
) {
    handleSuggestion(loadSt, ownCountryCode, busyState, placeState, countryCodeState, selectedState, view, suggestion)
    // The suggestion is handled before the search is cleared, so its data is read while still in
    // place.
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
    // Guards against overlapping random fetches; the flag is cleared inside the coroutine whether
    // or not the fetch succeeded.
    if (randomBusy.getRandomBusy()) return
    randomBusy.setRandomBusy(true)
    scope.launch {
        // A failed request yields null and is otherwise ignored.
        val random = runCatching { RadioBrowser.randomStation() }.getOrNull()
        randomBusy.setRandomBusy(false)
        random?.let {
            // A random station missing from the shown list is added to extra so it can still be
            // drawn and selected.
            if (stations.none { s -> s.uuid == it.uuid }) extra.add(it)
            selectedState.setSelected(it)
            map.controller.animateTo(GeoPoint(it.geoLat!!, it.geoLong!!), 9.0, 1800L)
            // The queue starts with the picked station followed by up to 12 nearby stations from
            // the list.
            RadioController.play(it, listOf(it) + nearest(it, stations, 12))
        }
    }
}

private fun MapView.stationPicked(
    list: List<Station>,
    selectedState: MutableState<Station?>,
    s: Station,
    fromPager: Boolean,
) {
    selectedState.setSelected(s)
    // Zoom never drops below 9 on pick, but a closer zoom is kept.
    controller.animateTo(GeoPoint(s.geoLat!!, s.geoLong!!), zoomLevelDouble.coerceAtLeast(9.0), 700L)
    // Pager swipes only select and pan; playback starts only on a direct pick.
    if (!fromPager) RadioController.play(s, listOf(s) + nearest(s, list, 12))
}

@Composable
private fun NearbyPager(
    list: List<Station>,
    onDismiss: () -> Unit,
    onPage: (Station) -> Unit,
) {
    // Page count is read lazily, so a new list size is picked up without a new pager state.
    val pager = rememberPagerState(pageCount = { list.size })
    // Report the station of each newly settled page.
    LaunchedEffect(pager, list) {
        // Only settled pages are reported, so a swipe in progress does not select stations;
        // distinctUntilChanged skips repeats of the same page.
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
