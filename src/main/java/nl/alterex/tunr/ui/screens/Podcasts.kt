/*
 * Compose screens for browsing podcasts: a home page with search, genre chips and the country's
 * chart, a genre chart, search results, podcast and episode detail pages, and the podcasts section
 * of the library. Remote data comes through rememberLoad blocks that wrap PodcastApi calls and are
 * keyed on the country code and ids, so a change of key starts a new load. Each load exposes
 * value, failed and retry. podcastList and episodeItems turn those into the error, skeleton, empty
 * or row states. Playback and library state are collected from RadioController and Library flows.
 * Buttons call back into those objects, and navigation goes through Nav.
 */
package nl.alterex.tunr.ui.screens

import androidx.annotation.StringRes
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Podcasts
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.EpisodeProgress
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PODCAST_GENRE_IDS
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.data.PodcastApi
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.EmptyState
import nl.alterex.tunr.ui.EpisodeCard
import nl.alterex.tunr.ui.EpisodeRow
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.PodcastArt
import nl.alterex.tunr.ui.PodcastRow
import nl.alterex.tunr.ui.ProgressLine
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.SkeletonList
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.episodeCount
import nl.alterex.tunr.ui.formatDurationShort
import nl.alterex.tunr.ui.formatEpisodeDate
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.podcastGenreIcon
import nl.alterex.tunr.ui.podcastGenreLabel
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.tvClickable
import nl.alterex.tunr.R

// -- Podcasts ------------------------------------------------------------------------------------

@Composable
fun PodcastsHomeScreen(onClose: () -> Unit) {
    // The chart load is keyed on cc, so a change of country starts a new chart request.
    val cc = currentCountryCode()
    val countryName = localizedCountryName(cc, cc)
    // rememberSaveable keeps the typed query across configuration changes, so the screen comes
    // back showing the same results.
    var query by rememberSaveable { mutableStateOf("") }
    val top = rememberLoad(cc) { PodcastApi.topPodcasts(cc) }
    // This requester is handed to the search field rather than to a chart row, so initial focus
    // targets the field.
    val firstTile = rememberInitialFocus()

    Column(
        Modifier
            .fillMaxSize()
            .background(T.bg)
            .statusBarsPadding()
    ) {
        TopBar(stringResource(R.string.podcasts), onClose)

        SearchField(
            query, { query = it }, stringResource(R.string.search_podcasts_placeholder),
            Modifier
                .padding(horizontal = Dims.edge, vertical = 8.dp)
                .widthIn(max = 720.dp),
            requester = firstTile,
        )

        // Search only takes over once the trimmed query has two characters. For example, "a "
        // trims to "a" (length 1) and keeps the genres and chart, while "ab" swaps in
        // PodcastSearchResults.
        if (query.trim().length >= 2) {
            PodcastSearchResults(query, cc)
        } else {
            LazyColumn(
                contentPadding = PaddingValues(top = 8.dp, bottom = bottomContentPadding),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                item(key = "genres-title") { GenresTitle() }
                item(key = "genres") { Genres() }
                item(key = "top-title") { TopTitle(countryName) }
                // top.value stays null until the chart arrives, and podcastList shows a skeleton
                // meanwhile. numbered = true prefixes each row with its rank.
                podcastList(top.value, top.failed, top.retry, numbered = true)
            }
        }
    }
}

/** Shared rendering for a podcast list: error, loading, empty and the rows. */
private fun LazyListScope.podcastList(
    list: List<Podcast>?,
    failed: Boolean,
    retry: () -> Unit,
    numbered: Boolean,
    firstFocus: FocusRequester? = null,
) {
    // The branch order matters. A null list counts as an error only when failed is set; otherwise
    // null means loading. A list that is present is drawn even if failed is also true. The list is
    // smart-cast to non-null for the last two branches. For example, (null, failed) gives
    // ErrorRetry, (null, not failed) gives SkeletonList, and an empty list gives "no podcasts".
    when {
        list == null && failed -> item {
            ErrorRetry(stringResource(R.string.error_loading_podcasts), compact = true, onRetry = retry)
        }
        list == null -> item { SkeletonList() }
        list.isEmpty() -> item { Empty(R.string.no_podcasts) }
        else -> {
            // The "p" prefix keeps row keys apart from the fixed string keys of heading items in
            // the same LazyColumn. Rank is index + 1, so the first row shows 1. Only the first row
            // receives firstFocus.
            itemsIndexed(list, key = { _, p -> "p${p.id}" }) { i, p ->
                PodcastRow(
                    podcast = p,
                    modifier = Modifier.padding(horizontal = Dims.edge - 8.dp),
                    count = if (numbered) i + 1 else null,
                    focusRequester = if (i == 0) firstFocus else null,
                )
            }
        }
    }
}

/** The text of an empty list. */
@Composable
private fun Empty(@StringRes text: Int) {
    Text(
        text = stringResource(text),
        color = T.secondary,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .padding(32.dp),
    )
}

/** The heading above the country's podcast chart. */
@Composable
private fun TopTitle(country: String) {
    Text(
        stringResource(R.string.top_podcasts_in, country),
        modifier = Modifier.padding(start = Dims.edge, top = 16.dp, end = Dims.edge, bottom = 6.dp),
        style = heading(Dims.titleSize),
    )
}

/** The heading above the podcast genres. */
@Composable
fun GenresTitle() {
    Text(
        stringResource(R.string.podcast_genres),
        modifier = Modifier.padding(start = Dims.edge, top = 8.dp, end = Dims.edge, bottom = 10.dp),
        style = heading(Dims.titleSize)
    )
}

/**
 * Renders one chip for each entry of PODCAST_GENRE_IDS, wrapping onto new lines as needed. Each
 * chip's label and icon are looked up from the genre id. Every chip is passed false for its
 * selected flag, and a tap pushes the genre's chart route.
 */
@Composable
fun Genres() {
    FlowRow(
        modifier = Modifier.padding(horizontal = Dims.edge),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips appear in the iteration order of PODCAST_GENRE_IDS.
        PODCAST_GENRE_IDS.forEach { id ->
            val label = stringResource(podcastGenreLabel(id))
            val icon = podcastGenreIcon(id)
            Chip(
                label,
                false,
                icon,
                { Nav.push(Route.PodcastGenre(id)) }
            )
        }
    }
}

/**
 * Shows the top podcasts of one genre for the current country. The load is keyed on both values,
 * so changing either reloads the chart.
 */
@Composable
fun PodcastGenreScreen(genreId: Int, onClose: () -> Unit) {
    val cc = currentCountryCode()
    val load = rememberLoad(cc, genreId) { PodcastApi.topByGenre(cc, genreId) }
    // The key flips from false to true when the first result arrives, so rememberInitialFocus sees
    // a new key at that moment. That requester goes to the error button or to the first row,
    // whichever is shown.
    val firstTile = rememberInitialFocus(key = load.value != null)

    Column(Modifier.fillMaxSize().background(T.bg).statusBarsPadding()) {
        TopBar(stringResource(podcastGenreLabel(genreId)), onClose)
        // The error replaces the whole list only when nothing has loaded. If a list is present, it
        // stays visible even when failed is set.
        if (load.failed && load.value == null) {
            ErrorRetry(
                stringResource(R.string.error_loading_podcasts),
                focusRequester = firstTile,
                onRetry = load.retry,
            )
        } else {
            LazyColumn(
                contentPadding = PaddingValues(top = 4.dp, bottom = bottomContentPadding),
            ) {
                podcastList(load.value, load.failed, load.retry, numbered = true, firstFocus = firstTile)
            }
        }
    }
}

/**
 * Search results for the current query, skeleton-loaded, cancelled and restarted on every
 * keystroke, with a small debounce so we do not hammer the API while typing.
 */
@Composable
fun PodcastSearchResults(query: String, cc: String) {
    // These states are remembered without a key, so they survive query changes. Each effect run
    // resets them itself.
    var results by remember { mutableStateOf<List<Podcast>?>(null) }
    var failed by remember { mutableStateOf(false) }
    var retryTick by remember { mutableStateOf(0) }
    // A change of query, cc or retryTick cancels the running coroutine and starts a new one.
    // Because the cancellation can land during the delay below, the delay acts as the debounce.
    LaunchedEffect(query, cc, retryTick) {
        val q = query.trim()
        failed = false
        // This guard keeps the composable correct on its own for short queries, even though the
        // home screen already hides it below two characters.
        if (q.length < 2) {
            results = null
            return@LaunchedEffect
        }
        // Typing "abc" quickly cancels the runs for "a" and "ab" during their delay. Only "abc"
        // reaches the API, once typing pauses for 350 ms.
        delay(350)
        // Results are cleared after the debounce rather than before it. The previous results stay
        // on screen while typing, and the skeleton appears only once a request actually starts.
        results = null
        try {
            results = PodcastApi.search(q, cc)
            // The query is recorded only after the search returns, so failed or cancelled searches
            // are not added to history.
            Library.addSearch(q)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            failed = true
        }
    }
    when {
        failed -> ErrorRetry(
            stringResource(R.string.error_loading_podcasts),
            onRetry = { retryTick++ },
        )
        results == null -> SkeletonList()
        // A delegated state property cannot be smart-cast, so the assertion is used here. The
        // branch above has already handled null.
        results!!.isEmpty() -> Text(
            text = stringResource(R.string.no_results),
            color = T.secondary,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(32.dp),
        )
        else -> {
            val list = results!!
            LazyColumn(
                contentPadding = PaddingValues(
                    start = Dims.edge - 8.dp, end = Dims.edge - 8.dp, bottom = bottomContentPadding,
                ),
            ) {
                // This LazyColumn holds only podcast rows, so the raw id serves as the key.
                itemsIndexed(list, key = { _, p -> p.id }) { _, p ->
                    PodcastRow(p, focusRequester = null)
                }
            }
        }
    }
}

// -- Podcast detail ------------------------------------------------------------------------------

@Composable
fun PodcastDetailScreen(podcast: Podcast, onClose: () -> Unit) {
    // The lookup is keyed on podcast id and country. Its value is a pair whose first element is
    // the fetched podcast, which may be null, and whose second element is the episode list.
    val cc = currentCountryCode()
    val load = rememberLoad(podcast.id, cc) { PodcastApi.lookup(podcast.id, cc) }
    // Fields the lookup left empty fall back to the podcast we navigated with.
    val full = load.value?.first?.let { f ->
        f.copy(
            name = f.name.ifEmpty { podcast.name },
            artist = f.artist.ifEmpty { podcast.artist },
            artwork = f.artwork.ifEmpty { podcast.artwork },
            genre = f.genre.ifEmpty { podcast.genre },
        )
    } ?: podcast
    // A lookup that found no such podcast has no episodes, rather than loading on.
    val episodes = load.value?.second ?: emptyList<Episode>().takeIf { !load.loading && !load.failed }
    // Newest-first by default.
    var newestFirst by rememberSaveable { mutableStateOf(true) }
    // The result is recomputed only when the list or the sort flag changes. A null list stays
    // null, so the loading and error states pass through to episodeItems.
    val displayed = remember(episodes, newestFirst) {
        episodes?.let { if (newestFirst) it else it.reversed() }
    }
    // The description is read from the podcast's feed.
    val description = rememberLoad(full.feedUrl) { PodcastApi.feedDescription(full.feedUrl) }
    // Keying on the podcast id sets up the initial focus again when a different podcast is opened.
    val playFocus = rememberInitialFocus(key = podcast.id)
    val wide = isWide()

    // Runs whenever the lookup result changes. For a followed podcast, the stored entry is
    // refreshed with the merged podcast, whose empty fields are filled from the one navigated
    // with.
    LaunchedEffect(load.value) {
        val first = load.value?.first ?: return@LaunchedEffect
        if (Library.isFollowing(first.id)) Library.refreshFollowed(full)
    }

    // A single header lambda is shared by both layouts, so the wide and narrow pages render
    // identical header content.
    val header: @Composable () -> Unit = {
        PodcastHeader(full, episodes, description.value, wide, playFocus)
    }

    // The wide layout splits into two independently scrolling columns, weighted 42/58: header on
    // the left, episodes on the right. The narrow layout puts everything in one LazyColumn.
    if (wide) {
        Row(
            Modifier
                .fillMaxSize()
                .background(T.bg)
                .statusBarsPadding(),
            verticalAlignment = Alignment.Top,
        ) {
            Column(Modifier.weight(0.42f).fillMaxHeight()) {
                TopBar(title = "", onClose = onClose)
                LazyColumn(contentPadding = PaddingValues(start = Dims.edge, end = 16.dp, bottom = bottomContentPadding)) {
                    item { header() }
                }
            }
            Column(Modifier.weight(0.58f).fillMaxHeight()) {
                // The episode column has no TopBar, so this spacer sets its top offset instead: 24
                // dp on TV, 56 dp elsewhere.
                Spacer(Modifier.height(if (Device.isTV()) 24.dp else 56.dp))
                EpisodesHeader(episodes?.size, newestFirst) { newestFirst = it }
                LazyColumn(contentPadding = PaddingValues(start = 8.dp, end = Dims.edge - 8.dp, bottom = bottomContentPadding)) {
                    episodeItems(displayed, load.failed, load.retry)
                }
            }
        }
    } else {
        LazyColumn(
            Modifier.fillMaxSize().background(T.bg),
            contentPadding = PaddingValues(bottom = bottomContentPadding),
        ) {
            item { TopBar(title = "", onClose = onClose) }
            item { header() }
            item { EpisodesHeader(episodes?.size, newestFirst) { newestFirst = it } }
            // Row padding is needed only here. In the wide layout, the episode column's
            // contentPadding already insets the rows.
            episodeItems(displayed, load.failed, load.retry, horizontalPadding = true)
        }
    }
}

/**
 * Builds the podcast header from the podcast, its loaded episodes and the feed description. It
 * combines follow state from Library with playback state from RadioController.
 */
@Composable
private fun PodcastHeader(
    p: Podcast, episodes: List<Episode>?, description: String?,
    wide: Boolean, playFocus: FocusRequester?,
) {
    val followed by Library.followedPodcasts.collectAsState()
    // Follow state is found by scanning the collected followed list for this id, so it updates
    // when Library emits a new list.
    val following = followed.any { it.id == p.id }
    val currentEp by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val newest = episodes?.firstOrNull()
    // Shows pause only while the newest episode is both current and playing. If that episode is
    // current but paused, the button reads "play latest" and a click resumes it.
    val isNewestPlaying = newest != null && currentEp?.id == newest.id && playing
    val centered = if (wide) Alignment.Start else Alignment.CenterHorizontally
    val textAlign = if (wide) TextAlign.Start else TextAlign.Center
    Column(Modifier.fillMaxWidth(), horizontalAlignment = centered) {
        // The art is 260 dp on TV, 240 dp on wide screens and 220 dp otherwise.
        PodcastArt(p.artwork, p.displayName, Modifier.size(if (Device.isTV()) 260.dp else if (wide) 240.dp else 220.dp), 20.dp)
        Spacer(Modifier.height(18.dp))
        Text(
            p.displayName, style = heading(if (Device.isTV()) 32.sp else 26.sp),
            textAlign = textAlign, maxLines = 3, overflow = TextOverflow.Ellipsis,
        )
        if (p.artist.isNotBlank()) {
            Spacer(Modifier.height(4.dp))
            Text(p.artist, color = T.accent, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = textAlign, maxLines = 2)
        }
        // The podcast's own trackCount wins, and the loaded list size is the fallback. For
        // example, trackCount 0 with 12 loaded episodes counts 12. A blank genre, zero trackCount
        // and null episodes leave meta empty, and the line is hidden.
        val meta = listOfNotNull(
            p.genre.takeIf { it.isNotBlank() },
            p.trackCount.takeIf { it > 0 }?.let { episodeCount(it) }
                ?: episodes?.size?.takeIf { it > 0 }?.let { episodeCount(it) },
        ).joinToString(" · ")
        if (meta.isNotEmpty()) {
            Spacer(Modifier.height(4.dp))
            Text(meta, color = T.secondary, fontSize = 14.sp, textAlign = textAlign)
        }
        Spacer(Modifier.height(16.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp, if (wide) Alignment.Start else Alignment.CenterHorizontally),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            PillButton(
                label = stringResource(if (isNewestPlaying) R.string.pause else R.string.play_latest),
                icon = if (isNewestPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                focusRequester = playFocus,
                onClick = {
                    if (newest != null) {
                        // With no newest episode yet (still loading), the click does nothing. If
                        // the newest episode is already current, it toggles pause and resume.
                        // Otherwise it starts that episode with the whole loaded list as its
                        // queue.
                        if (currentEp?.id == newest.id) RadioController.togglePlay()
                        else RadioController.playEpisode(newest, episodes ?: emptyList())
                    }
                },
            )
            // Toggling goes through Library. The label and icon update once followedPodcasts emits
            // the changed list.
            PillButton(
                label = stringResource(if (following) R.string.following else R.string.follow),
                icon = if (following) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                filled = false,
                tint = if (following) T.accent else Color.White,
                onClick = { Library.toggleFollow(p) },
            )
        }
        if (!description.isNullOrBlank()) {
            Spacer(Modifier.height(16.dp))
            ExpandableText(description, wide)
        }
    }
}

/** Compact description with a show more / show less toggle. */
@Composable
private fun ExpandableText(text: String, wide: Boolean) {
    // Keying on the text collapses the block again when a different description arrives.
    var expanded by rememberSaveable(text) { mutableStateOf(false) }
    val alignment = if (wide) Alignment.Start else Alignment.CenterHorizontally
    val textAlign = if (wide) TextAlign.Start else TextAlign.Center
    Column(
        Modifier
            .widthIn(max = 640.dp)
            .fillMaxWidth()
            .tvClickable(RoundedCornerShape(12.dp), 1.02f) { expanded = !expanded }
            .padding(8.dp)
            .animateContentSize(),
        horizontalAlignment = alignment,
    ) {
        Text(
            text, color = T.secondary, fontSize = 14.sp, lineHeight = 20.sp,
            textAlign = textAlign, maxLines = if (expanded) Int.MAX_VALUE else 3,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            stringResource(if (expanded) R.string.show_less else R.string.show_more),
            color = T.accent, fontSize = 14.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Renders the episode heading with the count and the two sort chips. The count is hidden while it
 * is null (loading) or zero. Each chip sets the sort order explicitly rather than toggling it, so
 * tapping the selected chip passes the same value again.
 */
@Composable
private fun EpisodesHeader(count: Int?, newestFirst: Boolean, onSort: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = Dims.edge), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.episodes), style = heading(Dims.titleSize))
            if (count != null && count > 0) {
                Text(episodeCount(count), color = T.secondary, fontSize = 13.sp)
            }
        }
        Chip(stringResource(R.string.sort_newest), selected = newestFirst, onClick = { onSort(true) })
        Spacer(Modifier.width(8.dp))
        Chip(stringResource(R.string.sort_oldest), selected = !newestFirst, onClick = { onSort(false) })
    }
    // This spacer is emitted in the caller's scope after the row. In the narrow layout it
    // therefore sits in the same lazy item as the header.
    Spacer(Modifier.height(8.dp))
}

/** Shared episode rows: error, loading, empty and the list. */
private fun LazyListScope.episodeItems(
    list: List<Episode>?, failed: Boolean, retry: () -> Unit, horizontalPadding: Boolean = false,
) {
    // The padding modifier is built once and shared by every row.
    val pad = if (horizontalPadding) Modifier.padding(horizontal = Dims.edge - 8.dp) else Modifier
    // This follows the same state order as podcastList. For example, a failed lookup with no data
    // shows a retry, a lookup still running shows a skeleton, and a finished empty lookup shows
    // "no episodes". Each row gets the full displayed list as its queue, so the queue follows the
    // chosen sort order.
    when {
        list == null && failed -> item { ErrorRetry(stringResource(R.string.error_loading_podcasts), compact = true, onRetry = retry) }
        list == null -> item { SkeletonList() }
        list.isEmpty() -> item { Empty(R.string.no_episodes) }
        else -> itemsIndexed(list, key = { _, e -> e.id }) { _, e ->
            EpisodeRow(e, queue = list, modifier = pad)
        }
    }
}

/**
 * Shows one episode with art, info, actions and its full description. Playback and progress state
 * are read from RadioController and Library.
 */
@Composable
fun EpisodeDetailScreen(episode: Episode, queue: List<Episode>, onClose: () -> Unit) {
    val cur by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    // Progress is looked up by episode id in Library's map, and is null for an episode with no
    // entry.
    val progress = Library.progress.collectAsState().value[episode.id]
    // Whether this episode is current is decided by id, so an equal episode object is not
    // required.
    val isCurrent = cur?.id == episode.id
    val firstFocus = rememberInitialFocus(key = episode.id)
    val wide = isWide()

    LazyColumn(
        Modifier.fillMaxSize().background(T.bg),
        contentPadding = PaddingValues(bottom = bottomContentPadding),
    ) {
        item { TopBar(title = "", onClose = onClose) }
        item {
            EpisodeDetailHeader(episode, wide, progress, isCurrent, firstFocus, queue, playing)
        }
        // The description item is added only when there is text, so an empty description leaves no
        // heading behind.
        episode.fullDescription.takeIf { it.isNotEmpty() }?.let { desc ->
            item { EpisodeDescription(desc) }
        }
    }
}

/** The episode's art beside (wide) or above (narrow) its info pane. */
@Composable
private fun EpisodeDetailHeader(
    episode: Episode,
    wide: Boolean,
    progress: EpisodeProgress?,
    isCurrent: Boolean,
    playFocus: FocusRequester,
    queue: List<Episode>,
    playing: Boolean,
) {
    /** The episode's info pane: show + title, date + duration, progress, and the
     *  play / mark-played buttons. */
    val info: @Composable () -> Unit = {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
        ) {
            // The podcast name acts as a link that opens the episode's podcast page.
            Text(
                episode.podcastName,
                color = T.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .tvClickable(RoundedCornerShape(8.dp), 1.03f) {
                        Nav.podcast(episode.podcast())
                    }
                    .padding(horizontal = 4.dp, vertical = 2.dp),
            )
            Spacer(Modifier.height(4.dp))
            Text(
                episode.displayTitle,
                style = heading(if (Device.isTV()) 30.sp else 24.sp),
                textAlign = if (wide) TextAlign.Start else TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            // Blank parts are dropped before joining, so if the date formats to blank, only the
            // duration shows, with no separator.
            val meta = listOf(
                formatEpisodeDate(episode.releaseDate),
                formatDurationShort(episode.durationMs),
            ).filter { it.isNotBlank() }.joinToString(" · ")
            Text(meta, color = T.secondary, fontSize = 14.sp)

            // The bar shows only while the episode is in progress. A missing or finished entry
            // hides it.
            if (progress != null && progress.inProgress) {
                Spacer(Modifier.height(10.dp))
                ProgressLine(progress.fraction, modifier = Modifier.width(200.dp))
            }

            Spacer(Modifier.height(16.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // This local shadows the parameter and is true only when this episode is the
                // current one and playback is running.
                val playing = isCurrent && playing
                // The label priority is pause (playing), then resume (partly heard), then play.
                PillButton(
                    label = if (playing) stringResource(R.string.pause)
                    else if (progress != null && progress.inProgress) stringResource(R.string.resume)
                    else stringResource(R.string.play),
                    icon = if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                    focusRequester = playFocus,
                ) {
                    // For the current episode, a click toggles play and pause. Otherwise playback
                    // starts with the queue passed in from navigation.
                    if (isCurrent) RadioController.togglePlay()
                    else RadioController.playEpisode(episode, queue)
                }
                // With no progress entry, the episode counts as unfinished, so the button offers
                // "mark played".
                val finished = progress?.finished == true
                PillButton(
                    label = if (finished) stringResource(R.string.mark_unplayed)
                    else stringResource(R.string.mark_played),
                    icon = if (finished) Icons.Rounded.RadioButtonUnchecked else Icons.Rounded.CheckCircle,
                    filled = false,
                ) { Library.markFinished(episode, !finished) }
            }
        }
    }
    // These are the same three sizes as the podcast header art.
    val artSize = if (Device.isTV()) 260.dp else if (wide) 240.dp else 220.dp
    if (wide) {
        Row(Modifier.fillMaxWidth().padding(horizontal = Dims.edge), verticalAlignment = Alignment.CenterVertically) {
            PodcastArt(episode.art, episode.podcastName, Modifier.size(artSize), 20.dp)
            Spacer(Modifier.width(24.dp))
            info()
        }
    } else {
        Column(Modifier.fillMaxWidth().padding(horizontal = Dims.edge), horizontalAlignment = Alignment.CenterHorizontally) {
            PodcastArt(episode.art, episode.podcastName, Modifier.size(artSize), 20.dp)
            Spacer(Modifier.height(18.dp))
            info()
        }
    }
}

/** The episode's full text under its heading. */
@Composable
private fun EpisodeDescription(text: String) {
    // Insets match the other headings, with 24 dp of space above the header.
    Column(Modifier.fillMaxWidth().padding(start = Dims.edge, top = 24.dp, end = Dims.edge)) {
        Text(stringResource(R.string.about_episode), style = heading(Dims.titleSize))
        Spacer(Modifier.height(8.dp))
        Text(text, color = T.secondary, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

// -- Library (podcasts) --------------------------------------------------------------------------

@Composable
fun LibraryPodcasts(focusRequester: FocusRequester? = null) {
    // Shows the podcasts part of the library: an empty state with a discover button, or a grid
    // with a continue-listening row and the followed podcasts.
    val followed by Library.followedPodcasts.collectAsState()
    val progress by Library.progress.collectAsState()
    // Recomputed only when the progress map changes. The followed list is not a key.
    val continueList = remember(progress) { Library.continueListening(progress) }

    // Both lists empty gives the empty state. The early return means no grid is built.
    if (followed.isEmpty() && continueList.isEmpty()) {
        EmptyState(
            icon = Icons.Rounded.Podcasts,
            title = stringResource(R.string.no_podcasts_title),
            message = stringResource(R.string.no_podcasts_message),
        )
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            PillButton(
                label = stringResource(R.string.discover_podcasts),
                focusRequester = focusRequester,
                onClick = { Nav.push(Route.PodcastsHome) },
            )
        }
        return
    }

    val wide = isWide()
    // TV uses a fixed six columns. Elsewhere, Adaptive fits as many columns as can each be at
    // least 150 dp (wide) or 104 dp wide, so a wider screen gets more columns.
    val columns = if (Device.isTV()) GridCells.Fixed(6)
    else GridCells.Adaptive(minSize = if (wide) 150.dp else 104.dp)
    LazyVerticalGrid(
        columns = columns,
        contentPadding = PaddingValues(start = Dims.edge, top = 4.dp, end = Dims.edge,
            bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(if (Device.isTV()) 24.dp else 16.dp),
        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
    ) {
        if (continueList.isNotEmpty()) {
            // Full-span items take a whole grid line, so the row and the title do not share a line
            // with podcast cells.
            item(span = { GridItemSpan(maxLineSpan) }) {
                ContinueListeningRow(continueList)
            }
        }
        if (followed.isNotEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { FollowedPodcastsTitle() }
            // Cells are keyed by podcast id. The incoming focus goes to the first followed podcast
            // only when there is no continue-listening row above it.
            items(followed.size, key = { followed[it].id }) { i ->
                PodcastRow(
                    podcast = followed[i],
                    focusRequester = if (continueList.isEmpty() && i == 0) focusRequester else null,
                )
            }
        }
    }
}

/** The episodes started and not finished, as a row of cards that show how far each got. */
@Composable
fun ContinueListeningRow(episodes: List<Episode>) {
    Column(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.continue_listening_podcasts), style = heading(Dims.titleSize))
        Spacer(Modifier.height(Dims.gap))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(Dims.rowGap)) {
            // Each card receives the whole list, which it can use as the play queue.
            itemsIndexed(episodes, key = { _, e -> e.id }) { _, e ->
                EpisodeCard(e, episodes)
            }
        }
    }
}

/** The heading above the followed podcasts. */
@Composable
fun FollowedPodcastsTitle() {
    Text(
        stringResource(R.string.followed_podcasts),
        modifier = Modifier.padding(top = 8.dp),
        style = heading(Dims.titleSize),
    )
}
