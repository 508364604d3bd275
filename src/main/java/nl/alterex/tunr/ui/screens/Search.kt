/*
 * Builds the Search tab: a query field, a stations/podcasts switch, country or worldwide scope
 * chips, and a body chosen from the current state. SearchScreen runs a debounced effect keyed on
 * query, scope, country, retry counter and segment. That effect calls RadioBrowser.search and
 * records each successful term in Library's recent searches, which the screen collects back as
 * state. The body then picks one view: podcast results, recent searches and shortcuts, an error, a
 * skeleton, an empty message or station rows. LinkCard, BrowseCard and SectionLabel are the row
 * pieces, and ToastFeature shows "coming soon" toasts once init has given it a context.
 */
package nl.alterex.tunr.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Alarm
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Map
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.RssFeed
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.LocaleHelper
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.SegmentedControl
import nl.alterex.tunr.ui.ScreenshotMode
import nl.alterex.tunr.ui.SkeletonList
import nl.alterex.tunr.ui.StationRow
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.tvClickable

/**
 * Rounded search bar with a placeholder and a clear button; the border is highlighted while the
 * text field has focus.
 */
@Composable
fun SearchField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onSearch: () -> Unit = {},
    onFocused: (Boolean) -> Unit = {},
    onClear: (() -> Unit)? = null,
) {
    // Tracks the text field's own focus, set only from onFocusChanged, so the border can switch
    // between 1 dp stroke and 2 dp white.
    var focused by remember { mutableStateOf(false) }
    // Used by the IME Search action to drop focus after onSearch runs, which also sets focused
    // back to false and restores the normal border.
    val manager = LocalFocusManager.current
    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(T.surface, shape)
            .border(
                if (focused) 2.dp else 1.dp,
                if (focused) Color.White else T.stroke,
                shape,
            )
            .padding(horizontal = 12.dp, vertical = if (Device.isTV) 14.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Rounded.Search, null, Modifier.size(20.dp), tint = T.secondary)
        Spacer(Modifier.width(10.dp))
        // Weight 1 gives this Box all width left between the search icon and the clear button; the
        // placeholder and the text field share the Box, so the placeholder sits under the empty
        // field.
        Box(Modifier.weight(1f)) {
            // The placeholder shows only while value is empty and disappears with the first typed
            // character.
            if (value.isEmpty()) {
                Text(placeholder, color = T.secondary, fontSize = 16.sp, maxLines = 1)
            }
            // A focusRequester is attached only when a requester is passed; focus changes go both
            // to the local border state and to the caller's onFocused.
            BasicTextField(
                value = value,
                onValueChange = onChange,
                singleLine = true,
                textStyle = TextStyle(color = T.text, fontSize = 16.sp),
                cursorBrush = SolidColor(T.accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    onSearch()
                    manager.clearFocus()
                }),
                modifier = Modifier.fillMaxWidth().then(
                    if (requester != null) Modifier.focusRequester(requester) else Modifier
                ).onFocusChanged { focused = it.isFocused; onFocused(it.isFocused) },
            )
        }
        if (value.isNotEmpty()) {
            // Without onClear the button calls onChange(""); SearchScreen passes no onClear, so
            // tapping it sets query to "" and the screen falls back to the short-query view.
            val clear = onClear ?: { onChange("") }
            Icon(
                Icons.Rounded.Close,
                contentDescription = stringResource(R.string.clear),
                tint = T.secondary,
                modifier = Modifier.size(22.dp).tvClickable(RoundedCornerShape(11.dp), onClick = clear),
            )
        }
    }
}

@Composable
fun SearchScreen() {
    // This one code drives both the search filter and the label of the country chip.
    val cc = currentCountryCode()
    // Query, scope and segment survive recreation through rememberSaveable; the query starts from
    // ScreenshotMode.initialSearch.
    var query by rememberSaveable { mutableStateOf(ScreenshotMode.initialSearch) }
    var worldwide by rememberSaveable { mutableStateOf(false) }
    var segment by rememberSaveable { mutableStateOf(0) }   // 0 = stations, 1 = podcasts
    // Null means no result list is available yet; results and failed use plain remember, so they
    // reset on recreation and the effect refills them.
    var results by remember { mutableStateOf<List<Station>?>(null) }
    var failed by remember { mutableStateOf(false) }
    // Used only as an effect key: incrementing it restarts the search with an unchanged query.
    var retryCount by remember { mutableStateOf(0) }
    val recents by Library.recentSearches.collectAsState()
    val fieldFocus = rememberInitialFocus()   // the bar is the first thing you reach when opening Search

    // Any key change cancels the running coroutine, even inside the delay, which is what
    // debounces: typing "ro", "roc", "rock" less than 350 ms apart sends only "rock".
    LaunchedEffect(query, worldwide, cc, retryCount, segment) {
        val q = query.trim()
        failed = false
        // Trimming first means " a " counts as one character and sends no request; the podcasts
        // segment also clears results here.
        if (q.length < 2 || segment != 0) {        // podcasts search lives in PodcastSearchResults
            results = null
            return@LaunchedEffect
        }
        delay(350)                                 // debounce while typing
        // Clearing results before the request makes the body show the skeleton rather than the
        // previous query's rows.
        results = null
        try {
            // Shadows the outer cc: null is passed instead of the country code when worldwide is
            // on.
            val cc = if (worldwide) null else cc
            results = RadioBrowser.search(q, cc)
            // The term is recorded only after search returns, so a failed request never enters
            // recent searches.
            Library.addSearch(q)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
        }
    }

    Column(Modifier.fillMaxSize().background(T.bg).statusBarsPadding()) {
        Text(
            stringResource(R.string.tab_search),
            style = heading(if (Device.isTV) 34.sp else 28.sp),
            modifier = Modifier.padding(start = Dims.edge, end = Dims.edge, top = 16.dp),
        )

        // Stations ↔ Podcasts
        SegmentedControl(
            listOf(stringResource(R.string.stations), stringResource(R.string.podcasts)),
            selected = segment, onSelect = { segment = it },
            modifier = Modifier.padding(start = Dims.edge, end = Dims.edge, top = 12.dp)
                .widthIn(max = 420.dp).fillMaxWidth(),
        )

        SearchField(
            value = query,
            onChange = { query = it },
            placeholder = stringResource(if (segment == 0) R.string.search_placeholder else R.string.search_podcasts_placeholder),
            requester = fieldFocus,
            modifier = Modifier.padding(horizontal = Dims.edge, vertical = 12.dp).widthIn(max = 720.dp),
        )

        if (segment == 0) {
            // Scope on its own row, clear of the text bar
            Row(
                Modifier.padding(horizontal = Dims.edge),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Tapping either chip flips worldwide, which is an effect key, so a query of two
                // or more characters is searched again in the new scope.
                Chip(localizedCountryName(cc, cc), selected = !worldwide, onClick = { worldwide = false })
                Chip(stringResource(R.string.worldwide), selected = worldwide, onClick = { worldwide = true })
            }
            Spacer(Modifier.height(8.dp))
        }

        // The body trims and uses the same two-character threshold as the effect, so both agree on
        // whether results are expected.
        val q = query.trim()
        // Order matters: a failed search leaves results null, so failed must be checked before the
        // null test or an error would show as an endless skeleton.
        when {
            // With two or more characters the podcasts segment hands the trimmed query and country
            // to PodcastSearchResults.
            segment == 1 && q.length >= 2 -> PodcastSearchResults(q, cc)
            segment == 1 -> LazyColumn(
                contentPadding = PaddingValues(bottom = bottomContentPadding),
            ) {
                item {
                    // Tapping shows a coming-soon toast for adding a podcast.
                    LinkCard(Icons.Rounded.RssFeed, stringResource(R.string.add_podcast)) {
                        ToastFeature.coming(R.string.row_add_podcast)
                    }
                }
                item {
                    GenresTitle()
                    Genres()
                }
                if (recents.isNotEmpty()) {
                    item { SectionLabel(R.string.recent_searches) }
                    // Keys are built from the term, so each term must occur once in recents to
                    // keep LazyColumn keys unique; the "pr" and "r" prefixes separate the two
                    // lists.
                    items(recents.size, key = { "pr" + recents[it] }) { i ->
                        val term = recents[i]
                        // Tapping a recent term puts it in the field, which restarts the search
                        // effect with that term.
                        LinkCard(
                            icon = Icons.Rounded.Refresh, title = term,
                            accessory = Icons.Rounded.Close,
                            accessoryDescription = stringResource(R.string.remove),
                            onAccessory = { Library.removeSearch(term) },
                        ) { query = term }
                    }
                }
            }
            q.length < 2 -> LazyColumn(
                contentPadding = PaddingValues(bottom = bottomContentPadding),
            ) {
                item {
                    Row(
                        Modifier.padding(horizontal = Dims.edge),
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Both cards share the row equally through weight(1f) and only show a
                        // coming-soon toast.
                        BrowseCard(Icons.Rounded.Map, stringResource(R.string.map),
                            Modifier.weight(1f)) { ToastFeature.comingAt(R.string.row_map) }
                        BrowseCard(Icons.Rounded.Alarm, stringResource(R.string.alarms),
                            Modifier.weight(1f)) { ToastFeature.comingAt(R.string.row_alarms) }
                    }
                }
                if (recents.isNotEmpty()) {
                    item {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier.fillMaxWidth().padding(start = Dims.edge, top = 24.dp, end = Dims.edge, bottom = 4.dp)
                        ) {
                            Text(
                                stringResource(R.string.recent_searches),
                                modifier = Modifier.weight(1f),
                                style = heading(Dims.titleSize)
                            )
                            // Clear empties the whole history through Library; recents is
                            // collected state, so this section vanishes when the new value
                            // arrives.
                            Text(
                                stringResource(R.string.clear),
                                color = T.accent,
                                fontWeight = FontWeight.Bold,
                                modifier =
                                    Modifier
                                        .tvClickable(RoundedCornerShape(50)) { Library.clearSearches() }
                                        .padding(horizontal = 10.dp, vertical = 6.dp)
                            )
                        }
                    }
                    // The Close accessory removes one term from Library, and tapping the row
                    // reruns that term.
                    items(recents.size, key = { "r" + recents[it] }) { i ->
                        val term = recents[i]
                        LinkCard(
                            icon = Icons.Rounded.Refresh, title = term,
                            accessory = Icons.Rounded.Close,
                            accessoryDescription = stringResource(R.string.remove),
                            onAccessory = { Library.removeSearch(term) },
                        ) { query = term }
                    }
                }
            }
            // Retry bumps retryCount, restarting the effect, which resets failed and shows the
            // skeleton again.
            failed -> ErrorRetry(onRetry = { retryCount++ })
            results == null -> SkeletonList()
            // The branch above handled null, so !! cannot throw here.
            results!!.isEmpty() -> Text(
                stringResource(R.string.no_results),
                color = T.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(32.dp),
            )
            else -> {
                // Capturing the list once makes the key lambda and the rows index the same list,
                // even if results changes during composition.
                val list = results!!
                LazyColumn(
                    contentPadding = PaddingValues(
                        start = Dims.edge - 8.dp, end = Dims.edge - 8.dp,
                        bottom = bottomContentPadding,
                    ),
                ) {
                    // Rows are keyed by station uuid, so each uuid must be unique within the
                    // results.
                    items(list.size, key = { list[it].uuid }) { i -> StationRow(list[i], list) }
                }
            }
        }
    }
}

/** A plain section heading, with no action beside it. */
@Composable
fun SectionLabel(@StringRes text: Int) {
    // Uses the same padding and heading style as the recent-searches title row that has a Clear
    // action.
    Text(
        stringResource(text),
        modifier = Modifier.padding(start = Dims.edge, top = 24.dp, end = Dims.edge, bottom = 4.dp),
        style = heading(Dims.titleSize)
    )
}

/**
 * Draws one link row: an icon and a title; clicking it runs [onClick]. An [accessory] icon at its
 * end runs [onAccessory], such as removing a recent search.
 */
@Composable
fun LinkCard(
    icon: ImageVector,
    title: String,
    accessory: ImageVector? = null,
    accessoryDescription: String? = null,
    onAccessory: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Outer padding Dims.edge - 8 dp, then the click area, then 8 dp inner padding: the highlight
    // reaches 8 dp beyond the content while icon and text still start at Dims.edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Dims.edge - 8.dp, vertical = 0.dp)
            .tvClickable(
                RoundedCornerShape(10.dp),
                1.02f,
                onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(20.dp), tint = T.secondary)
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = T.text, fontSize = 16.sp)
        // The accessory has its own tvClickable, separate from the row's, so tapping it runs only
        // onAccessory.
        if (accessory != null) {
            Icon(
                accessory,
                contentDescription = accessoryDescription,
                tint = T.secondary,
                modifier = Modifier.size(22.dp).tvClickable(RoundedCornerShape(11.dp), onClick = onAccessory),
            )
        }
    }
}

/** A small card with an icon above its title, for a shortcut beside others in a row. */
@Composable
fun BrowseCard(icon: ImageVector, title: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The caller's modifier, such as a weight, comes first; the click shape and scale wrap the
    // background and padding.
    Column(
        modifier
            .tvClickable(Dims.coverShape, 1.03f, onClick = onClick)
            .background(T.surface)
            .padding(14.dp),
    ) {
        Icon(icon, null, Modifier.size(24.dp), tint = T.accent)
        Spacer(Modifier.height(10.dp))
        Text(title, color = T.text, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

/** Tells, in a toast, that a feature is coming. */
object ToastFeature {
    /**
     * Set only by init; calling coming before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    fun init(context: Context) {
        // Keeping the application context means the singleton holds no activity.
        this.context = context.applicationContext
    }

    /** "[feature]: coming soon", in the app's language. */
    fun coming(@StringRes feature: Int) {
        // The context is wrapped by LocaleHelper so both strings resolve in the app's language
        // rather than the system's.
        val c = LocaleHelper.wrap(context)
        Toast.makeText(c, c.getString(R.string.coming_soon, c.getString(feature)), Toast.LENGTH_SHORT).show()
    }

    /**
     * Same toast as coming, with nothing added.
     */
    fun comingAt(@StringRes feature: Int) = coming(feature)
}
