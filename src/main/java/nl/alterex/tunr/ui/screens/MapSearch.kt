/*
 * Implements the map's search box and its dropdown of suggestions, all sharing one MapSearchState.
 * rememberMapSearchState loads the country list once. It then reacts to each change of the query:
 * it waits 300 ms, ranks countries locally with matchCountries, and then awaits Geocoding.search
 * for places. A newer query restarts that effect and cancels the older run. MapSearchField writes
 * the query and the open flag into the state, and MapSearchPanel reads the results back to show a
 * spinner, matches, an empty message or recent searches. Every pick leaves through onChoose as a
 * MapSuggestion.
 */
package nl.alterex.tunr.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.Geocoding
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.MapRecent
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.flagEmoji
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.stationCount
import nl.alterex.tunr.ui.tvClickable

/** Map search engine: typing matches countries offline and places via [Geocoding]
 * (debounced). */
@Composable
fun rememberMapSearchState(onChoose: (MapSuggestion) -> Unit): MapSearchState {
    val context = LocalContext.current
    // The state is remembered without keys, so it survives recompositions, and the effect below
    // mutates it in place.
    val state = remember { MapSearchState() }
    // Read the latest onChoose without restarting the search effect.
    val choose by rememberUpdatedState(onChoose)
    // Until the countries arrive, country matching sees an empty list. Because allCountries is a
    // key of the effect below, loading them restarts the search for the current query.
    val allCountries by produceState(initialValue = emptyList<Country>()) {
        // CancellationException is rethrown so leaving composition still cancels the coroutine.
        // Any other failure yields an empty list, and then only places can match.
        value = try { RadioBrowser.countries() } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
    }
    LaunchedEffect(state.query, allCountries) {
        val q = state.query.trim()
        // Under two trimmed characters there is nothing to search, so every result is reset and
        // resultsFor becomes null.
        if (q.length < 2) { state.countries = emptyList(); state.places = emptyList(); state.searching = false; state.resultsFor = null; return@LaunchedEffect }
        // Debounce: each keystroke changes state.query, which restarts the effect and cancels this
        // delay. Only a 300 ms pause in typing reaches the search.
        delay(300)
        state.countries = matchCountries(allCountries, q)
        // Places from the previous query are dropped before the network call, so the panel shows a
        // spinner rather than stale places.
        state.places = emptyList(); state.searching = true
        // A failed lookup leaves places empty but still sets resultsFor, so the panel can show its
        // no-results message.
        state.places = try { Geocoding.search(context, q) } catch (e: CancellationException) { throw e } catch (e: Exception) { emptyList() }
        state.searching = false
        // resultsFor records which trimmed query the results belong to; MapSearchResults compares
        // it with the live query.
        state.resultsFor = q
        // Commit the first suggestion once results arrive if a submit was pending.
        if (state.submitPending) {
            state.submitPending = false
            // The state is cleared before the first suggestion is handed to choose. If there is no
            // suggestion, the pending submit is simply dropped.
            state.first?.let { state.clear(); choose(it) }
        }
    }
    return state
}

/**
 * NFD splits accented letters into a base letter plus combining marks, and \p{Mn} removes those
 * marks, so "Côte" becomes "cote". Kotlin's lowercase() ignores the device locale.
 */
internal fun normalize(s: String) =
    Normalizer.normalize(s, Normalizer.Form.NFD)
        .replace(Regex("\\p{Mn}+"), "").lowercase().trim()

/** Matches and ranks countries for a query: exact ISO code first, then name
 * prefixes, then word prefixes, then (for 3+ chars) names containing the query. */
internal fun matchCountries(all: List<Country>, query: String): List<Country> {
    val q = normalize(query)
    // A query made only of combining marks normalizes to empty and matches nothing.
    if (q.isEmpty()) return emptyList()
    return all.mapNotNull { country ->
        val code = country.code.trim().lowercase()
        val local = normalize(country.localizedName)
        val english = normalize(country.name)
        // A third candidate name comes from the JVM's English country name for the ISO code; empty
        // names are filtered out next.
        val iso = normalize(Locale("", country.code.trim().uppercase()).getDisplayCountry(Locale.ENGLISH))
        val names = listOf(local, english, iso).filter { it.isNotEmpty() }
        // Lower rank is better. For a country whose English name normalizes to "netherlands", the
        // query "neth" gets rank 2, and "lands" gets rank 4 through the substring test.
        val rank = when {
            q.length == 2 && code == q -> 0
            local.startsWith(q) -> 1
            names.any { it.startsWith(q) } -> 2
            // Splitting on space, hyphen and "(" lets "herz" match the word "herzegovina" inside a
            // longer name.
            names.any { name -> name.split(' ', '-', '(').any { it.startsWith(q) } } -> 3
            q.length >= 3 && names.any { it.contains(q) } -> 4
            else -> return@mapNotNull null // short queries match prefixes only
        }
        // Pairs are sorted by rank, ties go to the country with more stations, and only the top
        // five are kept.
        country to rank
    }.sortedWith(compareBy<Pair<Country, Int>> { it.second }
        .thenByDescending { it.first.stationCount })
        .take(5).map { it.first }
}

/** The map's search box. */
@Composable
fun MapSearchField(
    state: MapSearchState,
    onChoose: (MapSuggestion) -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val focus = LocalFocusManager.current
    // Back and visibility only count when no screen is pushed on Nav and the player is hidden, so
    // those handle back first.
    val open = state.open && Nav.stack.isEmpty() && !AppState.showPlayer

    // Back closes the panel while it is open and nothing else is on top.
    BackHandler(open) {
        state.clear()
        focus.clearFocus()
    }

    SearchField(
        value = state.query,
        onChange = { state.query = it; state.open = true },
        placeholder = stringResource(R.string.map_search_placeholder),
        modifier = modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.Escape && event.type == KeyEventType.KeyUp) {
                state.clear()
                focus.clearFocus()
                true
            } else false
        },
        requester = requester,
        onSearch = { state.submit(onChoose) },
        onFocused = { focused ->
            if (focused) state.open = true
            // Losing focus closes an empty panel, except on TV.
            else if (!Device.isTV() && state.query.isBlank()) state.open = false
        },
        onClear = {
            state.clear()
            focus.clearFocus()
        },
    )
}

/** Whether the results panel is showing. */
@Composable fun mapSearchPanelVisible(state: MapSearchState): Boolean {
    val recents by Library.mapSearches.collectAsState()
    // This uses the same two-character threshold as the search effect and the panel. A short query
    // still shows the panel when there are recent searches.
    return state.open && (state.query.trim().length >= 2 || recents.isNotEmpty())
}

/** The results panel: current results while typing ≥2 chars, recent
 * destinations otherwise. Scrolls within [maxHeight] and paints its own backdrop. */
@Composable
fun MapSearchPanel(
    state: MapSearchState,
    onChoose: (MapSuggestion) -> Unit,
    modifier: Modifier = Modifier,
    maxHeight: Dp = 340.dp,
) {
    val recents by Library.mapSearches.collectAsState()
    val q = state.query.trim()
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(T.elevated.copy(alpha = 0.97f))
            .heightIn(max = maxHeight)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
    ) {
        // Below two characters the panel lists recent destinations instead of results.
        if (q.length < 2) {
            Row(
                Modifier.fillMaxWidth().padding(start = 14.dp, top = 4.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                GroupHeader(stringResource(R.string.recent_searches), Modifier.weight(1f))
                Text(
                    stringResource(R.string.clear),
                    Modifier.tvClickable(RoundedCornerShape(8.dp), scale = 1.04f) {
                        // Library.mapSearches is collected as state, so clearing it empties the
                        // list here. If the query is short, the panel also stops being visible.
                        Library.clearMapSearches()
                    }.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = T.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                )
            }
            for (recent in recents) {
                // An empty place detail becomes null, so the row shows no subtitle.
                SuggestionRow(
                    flagEmoji(recent.countryCode), Icons.Rounded.History,
                    recent.label, recent.place?.detail?.takeIf { it.isNotEmpty() },
                ) { onChoose(MapSuggestion.RecentItem(recent)) }
            }
        } else {
            MapSearchResults(state, q, onChoose)
        }
    }
}

@Composable
private fun MapSearchResults(state: MapSearchState, q: String, onChoose: (MapSuggestion) -> Unit) {
    Column {
        if (state.countries.isNotEmpty()) {
            GroupHeader(stringResource(R.string.map_search_countries), Modifier.padding(start = 14.dp, top = 4.dp))
            for (country in state.countries) {
                SuggestionRow(
                    country.flag, Icons.Rounded.Public, country.localizedName,
                    stationCount(country.stationCount),
                ) { onChoose(MapSuggestion.CountryItem(country)) }
            }
        }
        if (state.places.isNotEmpty()) {
            GroupHeader(stringResource(R.string.map_search_places), Modifier.padding(start = 14.dp, top = 6.dp))
            for (place in state.places) {
                SuggestionRow(
                    place.flag, Icons.Rounded.Place, place.name,
                    place.detail.ifEmpty { null },
                ) { onChoose(MapSuggestion.PlaceItem(place)) }
            }
        }
        when {
            // The spinner shows while fetching or while the typed query differs from resultsFor,
            // as during the debounce. For example, typing "ber" right after results for "be" keeps
            // the old rows and adds the spinner.
            state.searching || state.resultsFor != q -> Row(
                Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.size(14.dp), color = T.accent, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.map_search_searching), color = T.secondary, fontSize = 13.sp)
            }
            // The empty message appears only once a search for exactly this query has finished
            // with no countries and no places.
            state.countries.isEmpty() && state.places.isEmpty() -> Text(
                stringResource(R.string.map_search_none, q),
                Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
                color = T.secondary, fontSize = 14.sp,
            )
        }
    }
}

@Composable
private fun GroupHeader(text: String, modifier: Modifier = Modifier) {
    // Headers are uppercased with the device's default locale.
    Text(
        text.uppercase(Locale.getDefault()),
        modifier.padding(vertical = 4.dp),
        color = T.secondary, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
    )
}

@Composable
private fun SuggestionRow(
    flag: String, icon: ImageVector, title: String, subtitle: String?, onClick: () -> Unit,
) {
    // Rows are taller on TV, and tvClickable gives them focusable, scaled click handling.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp)
            .tvClickable(RoundedCornerShape(10.dp), scale = 1.02f, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (Device.isTV()) 10.dp else 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
            // The flag emoji is shown when present; otherwise the generic icon fills the same 28
            // dp box.
            if (flag.isNotEmpty()) Text(flag, fontSize = 20.sp)
            else Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = T.secondary)
        }
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Title and subtitle are each kept to one line and cut with an ellipsis.
            Text(title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) {
                Text(subtitle, color = T.secondary, fontSize = 12.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}
