/*
 * Shared Compose pieces for podcast and episode screens: artwork with fallbacks, cards and list
 * rows, section rows with loading and error states, a mini player, small controls, and helpers
 * that format durations, dates, speeds and counts. Artwork falls back from a remote http(s) image
 * to decoded app icon bytes, then to a name gradient with a monogram. Cards and rows collect flows
 * from Library (followed podcasts, per-episode progress) and RadioController (current episode,
 * playing, buffering, position), so they recompose on their own when playback or follow state
 * changes. A play action toggles the episode if it is the current one; otherwise it calls
 * playEpisode with the surrounding list as the queue. Section composables choose between content,
 * a skeleton and an error with retry based on a LoadState, and hide themselves when there is
 * nothing to show.
 */
package nl.alterex.tunr.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Podcasts
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material.icons.rounded.Replay
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.player.RadioController
import androidx.compose.material.icons.rounded.ChildCare
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.FitnessCenter
import androidx.compose.material.icons.rounded.Gavel
import androidx.compose.material.icons.rounded.Headphones
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Mood
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Newspaper
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.SportsSoccer
import androidx.compose.material.icons.rounded.Work
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.pluralStringResource
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

// ─────────────────────────────────────────────────────────────────────────────
// Podcast art — remote artwork when an http(s) URL is given, otherwise one
// gradient per podcast with a monogram. The gradient comes from the name, so a
// show keeps its colours across recompositions.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun PodcastArt(
    imageUrl: String?,
    name: String,
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp
) {
    // c1 and c2 are destructured from T.palette's result for the name and form the linear gradient
    // behind everything in the box, so the gradient stays visible while remote art loads and after
    // it fails.
    val (c1, c2) = T.palette(name)
    // Only a trimmed value that begins with "http" counts as remote art, which covers both http
    // and https; null, blank or other schemes give null and go straight to the monogram.
    val url = imageUrl?.trim()?.takeIf { it.startsWith("http") }
    // Both flags are keyed on url, so when a different URL arrives they reset to false and the new
    // image gets its own attempt instead of inheriting the old failure.
    var imageFailed by remember(url) { mutableStateOf(false) }
    var imageLoaded by remember(url) { mutableStateOf(false) }
    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(corner))
            .background(Brush.linearGradient(listOf(c1, c2))),
        contentAlignment = Alignment.Center
    ) {
        // An Error state from the loader sets imageFailed, which recomposes into the else branch
        // and removes the AsyncImage, leaving the gradient and monogram.
        if (url != null && !imageFailed) {
            // The monogram stays visible until the image has loaded.
            if (!imageLoaded) {
                // Drawn before AsyncImage, so the image, as the later child of the Box, paints
                // over it once it arrives.
                ArtMonogram(name)
            }
            // Crop fills the square tile without letterboxing; non-square artwork is cut at its
            // edges.
            AsyncImage(
                model = url,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                onState = {
                    if (it is AsyncImagePainter.State.Success) imageLoaded = true
                    if (it is AsyncImagePainter.State.Error) imageFailed = true
                },
                contentScale = ContentScale.Crop
            )
        } else {
            ArtMonogram(name)
        }
    }
}

@Composable
internal fun ArtMonogram(name: String) {
    // Splits on space, hyphen, period and underscore, keeps the parts that start with a letter or
    // digit, and takes the first character of the first two, e.g. "the daily-show" gives "TD" and
    // "Tech" gives "T". When no part qualifies, as with "(untitled)", the first character of the
    // raw name is used, and an empty name gives an empty string.
    val initials = name.split(' ', '-', '.', '_')
        .filter { it.isNotBlank() && it[0].isLetterOrDigit() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { name.take(1).uppercase() }
    BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // The text size is 36% of the available width, converted to sp through the current
        // density, so the monogram scales with the tile; a 100dp tile gets text the sp equivalent
        // of 36dp.
        val px = with(LocalDensity.current) { (maxWidth * 0.36f).toSp() }
        Text(initials, maxLines = 1, style = heading(px))
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Progress line — thin accent-gradient bar.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun ProgressLine(
    progress: Float,
    modifier: Modifier = Modifier,
    height: Dp = 3.dp,
    track: Color = Color.White.copy(alpha = 0.18f)
) {
    // Clipping the track to CircleShape rounds both ends of the thin bar, and the fill is clipped
    // again so its leading edge is rounded too.
    Box(modifier.height(height).clip(CircleShape).background(track)) {
        // The fill takes a share of the track width equal to the clamped progress: 0.4 fills 40%,
        // 1.4 fills all of it, and a negative value draws nothing.
        Box(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth((progress.coerceIn(0f, 1f)))
                .clip(CircleShape)
                .background(T.accentHorizontal)
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Media cover — album art for the now-playing surface.
// ─────────────────────────────────────────────────────────────────────────────
@Composable
fun MediaCover(
    artworkUrl: String?,
    appIcon: ByteArray?,
    name: String,
    modifier: Modifier = Modifier,
    corner: Dp = 14.dp
) {
    // Same http prefix rule as PodcastArt; anything else skips straight to the app icon or
    // gradient fallback.
    val url = artworkUrl?.trim()?.takeIf { it.startsWith("http") }
    // Keyed on url as in PodcastArt, so a new track's artwork is tried afresh.
    var imageFailed by remember(url) { mutableStateOf(false) }
    var imageLoaded by remember(url) { mutableStateOf(false) }

    Box(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(corner))
            .background(T.surface),
        contentAlignment = Alignment.Center
    ) {
        // The order is remote artwork, then decoded app icon bytes, then the name gradient with a
        // monogram; an Error from the image load flips imageFailed and moves this when to the
        // second or third branch.
        when {
            url != null && !imageFailed -> {
                if (!imageLoaded) {
                    // While the remote image loads, the app icon is shown inset by 14dp as a
                    // placeholder; with null icon bytes, AppIconArt itself falls back to the
                    // gradient.
                    AppIconArt(appIcon, name, Modifier.fillMaxSize().padding(14.dp), corner)
                }
                AsyncImage(
                    model = url,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    onState = {
                        if (it is AsyncImagePainter.State.Success) imageLoaded = true
                        if (it is AsyncImagePainter.State.Error) imageFailed = true
                    },
                    contentScale = ContentScale.Crop
                )
            }
            appIcon != null -> AppIconArt(appIcon, name, Modifier.fillMaxSize().padding(14.dp), corner)
            else -> PodcastArt(null, name, Modifier.fillMaxSize(), corner)
        }
    }
}

/** An app's icon from its encoded bytes; the podcast gradient stands in when they don't decode. */
@Composable
fun AppIconArt(icon: ByteArray?, name: String, modifier: Modifier = Modifier, corner: Dp = 14.dp) {
    // Decoding runs once per icon array and is cached by remember; ByteArray keys compare by
    // reference, so a new array with the same bytes is decoded again. BitmapFactory returns null
    // for bytes it cannot decode, and runCatching turns any thrown exception into null as well.
    val bitmap = remember(icon) {
        icon?.let { runCatching { BitmapFactory.decodeByteArray(it, 0, it.size)?.asImageBitmap() }.getOrNull() }
    }
    if (bitmap != null) {
        // Fit keeps the whole icon visible inside the rounded clip instead of cropping it.
        Image(bitmap, null, modifier.clip(RoundedCornerShape(corner)), contentScale = ContentScale.Fit)
    } else {
        PodcastArt(null, name, modifier, corner)
    }
}

/** A square podcast cover tile with its title below. Follow state is read from Library. */
@Composable
fun PodcastCard(
    podcast: Podcast,
    modifier: Modifier = Modifier,
    width: Dp = Dims.cardWidth,
    /** Shown as a badge in the top-left corner of the cover. */
    count: Int? = null,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit = { Nav.podcast(podcast) },
) {
    // Collecting the followed list recomposes the card whenever any podcast is followed or
    // unfollowed; membership is decided by id, so a different Podcast instance of the same show
    // still counts.
    val following by Library.followedPodcasts.collectAsState()
    val isFollowing = following.any { it.id == podcast.id }
    // Menu visibility is local to this card; it survives recomposition but not leaving the
    // composition.
    val menuOpen = remember { mutableStateOf(false) }
    // Dp.Unspecified makes the card stretch to its slot, as in a grid; any other value fixes the
    // column width.
    Column(
        (if (width == Dp.Unspecified) modifier.fillMaxWidth() else modifier.width(width)),
    ) {
        val cardShape = RoundedCornerShape(Dims.cardRadius)
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .tvClickable(
                    cardShape,
                    focusRequester = focusRequester,
                    onLongClick = { menuOpen.value = true },
                    onClick = onClick,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // The menu sits inside the cover box, so the dropdown anchors to the cover. It shows
            // as a popup, so its place among the children does not put it under the art.
            PodcastMenu(podcast, menuOpen.value) { menuOpen.value = false }
            PodcastArt(podcast.artwork, podcast.displayName, Modifier.fillMaxSize(), Dims.cardRadius)
            // Heart badge in the bottom-right corner, with a slightly larger glyph on TV.
            if (isFollowing) {
                Icon(
                    Icons.Rounded.Favorite, stringResource(R.string.following),
                    Modifier.align(Alignment.BottomEnd).padding(8.dp)
                        .clip(CircleShape).background(T.accent)
                        .padding(5.dp).size(if (Device.isTV) 16.dp else 14.dp),
                    Color.White,
                )
            }
            // count is shown as given, e.g. a rank from PodcastRowSection; null hides the badge.
            if (count != null) {
                Text(
                    count.toString(),
                    Modifier.align(Alignment.TopStart).padding(8.dp)
                        .clip(RoundedCornerShape(8.dp)).background(Color.Black.copy(0.55f))
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    style = heading(if (Device.isTV) 18.sp else 16.sp),
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(podcast.displayName, color = T.text, fontSize = Dims.bodySize, fontWeight = FontWeight.Bold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Falls back to the genre when the podcast has no artist.
        Text(podcast.artist.ifEmpty { podcast.genre }, color = T.secondary,
            fontSize = Dims.smallSize, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// Overflow menu for a podcast: opens the podcast, or follows / unfollows it.
@Composable
fun PodcastMenu(podcast: Podcast, expanded: Boolean, onDismiss: () -> Unit) {
    // Read from the flow's current value during composition, so the label flips between Follow and
    // Unfollow once Library updates the list.
    val followed = Library.followedPodcasts.collectAsState().value.any { it.id == podcast.id }
    DropdownMenu(
        expanded = expanded,
        onDismissRequest = onDismiss,
        containerColor = T.elevated
    ) {
        // Both items call onDismiss before their action, so the menu is closed first.
        DropdownMenuItem(
            text = { Text("Open show") },
            onClick = { onDismiss(); Nav.podcast(podcast) },
            leadingIcon = { Icon(Icons.Outlined.Podcasts, null, tint = T.text) }
        )
        // The label and icon come from the followed flag, while Library.toggleFollow performs the
        // actual change.
        DropdownMenuItem(
            text = { Text(if (followed) "Unfollow" else "Follow") },
            onClick = { onDismiss(); Library.toggleFollow(podcast) },
            leadingIcon = {
                Icon(
                    if (followed) Icons.Outlined.Close else Icons.Outlined.Add,
                    null, tint = T.text,
                )
            },
        )
    }
}

/** List row for a podcast. Tapping opens it by default, long-pressing opens the context menu. */
@Composable
fun PodcastRow(
    podcast: Podcast,
    modifier: Modifier = Modifier,
    count: Int? = null,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit = { Nav.podcast(podcast) },
) {
    // Same id-based follow check as PodcastCard.
    val followed by Library.followedPodcasts.collectAsState()
    val isFollowed = followed.any { it.id == podcast.id }
    var menuOpen by remember { mutableStateOf(false) }

    val shape = RoundedCornerShape(12.dp)
    Row(
        modifier
            .fillMaxWidth()
            .tvClickable(
                shape = shape, scale = 1.03f, focusRequester = focusRequester,
                onLongClick = { menuOpen = true }, onClick = onClick,
            )
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Placed inside the clickable row, so the dropdown anchors to the row.
        PodcastMenu(podcast, menuOpen) { menuOpen = false }
        // The rank column has a fixed 34dp width, so titles line up whether the number has one
        // digit or two.
        if (count != null) {
            Text(
                count.toString(), style = heading(16.sp, T.secondary),
                modifier = Modifier.width(34.dp), textAlign = TextAlign.Center,
            )
        }
        PodcastArt(podcast.artwork, podcast.displayName, Modifier.size(if (Device.isTV()) 64.dp else 56.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(podcast.displayName, fontWeight = FontWeight.Bold, color = T.text,
                fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Artist and genre are joined with a dot, blank ones are dropped, and an artist equal
            // to the genre is shown once; e.g. an empty artist with genre "News" gives "News".
            val details = listOf(podcast.artist, podcast.genre)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" · ")
            Text(details, fontSize = 13.sp, color = T.secondary,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (isFollowed) {
            Spacer(Modifier.width(8.dp))
            Icon(Icons.Rounded.Favorite, stringResource(R.string.following),
                Modifier.size(16.dp), tint = T.accent)
        }
        Spacer(Modifier.width(4.dp))
        Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = T.secondary)
    }
}

/**
 * Vierkante (1:1) afleveringskaart; titel en podcast/datum staan *onder* de afbeelding.
 * Een aflevering die nog bezig is toont een voortgangslijn.
 */
@Composable
fun EpisodeCard(
    episode: Episode,
    queue: List<Episode>,
    modifier: Modifier = Modifier,
    width: Dp = Dims.cardWidth,
    requester: FocusRequester? = null
) {
    // These flows drive the card: the current episode decides the accent title and the play
    // button, isPlaying decides between equalizer and play icon, and the progress map keyed by
    // episode id decides whether a progress line shows.
    val current by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val progressMap by Library.progress.collectAsState()
    val progress = progressMap[episode.id]
    // Compared by id, so the card highlights even when the controller holds a different Episode
    // instance.
    val isCurrent = current?.id == episode.id
    val shape = RoundedCornerShape(Dims.cardRadius)

    // A tap opens the episode detail with the queue; a long press runs onToggle.
    val onOpen = { Nav.episode(episode, queue) }
    // For the current episode this pauses or resumes; any other episode starts playing with queue
    // as its surrounding list.
    val onToggle = {
        if (isCurrent) RadioController.togglePlay()
        else RadioController.playEpisode(episode, queue)
    }
    Column(modifier = modifier.width(width)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .tvClickable(shape = shape, focusRequester = requester, onLongClick = onToggle, onClick = onOpen)
        ) {
            PodcastArt(episode.art, episode.podcastName, Modifier.fillMaxSize(), Dims.cardRadius)

            // Play/equalizer-knop rechtsonder.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp)
                    .size(34.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center
            ) {
                // Only the current episode while playing shows the equalizer; a paused current
                // episode shows the play icon again.
                if (isCurrent && playing) {
                    EqualizerBars(isPlaying = true)
                } else {
                    Icon(Icons.Rounded.PlayArrow, null, tint = Color.White, modifier = Modifier.size(20.dp))
                }
            }

            // The line appears only for an entry marked inProgress; the 52dp end padding keeps it
            // clear of the 34dp button and its 8dp inset in the corner.
            if (progress != null && progress.inProgress) {
                ProgressLine(
                    progress = progress.fraction,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(start = 10.dp, end = 52.dp, bottom = 14.dp)
                        .fillMaxWidth()
                )
            }
        }

        Spacer(Modifier.height(8.dp))
        Text(
            text = episode.displayTitle,
            color = if (isCurrent) T.accent else T.text,
            fontSize = Dims.bodySize,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
        // An unparsable release date formats to "" and is dropped, so the line shows just the
        // podcast name with no trailing separator.
        val meta = listOf(episode.podcastName, formatEpisodeDate(episode.releaseDate))
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        Text(
            text = meta,
            color = T.secondary,
            fontSize = Dims.smallSize,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * items defaults to the loaded list in state, but a caller may pass its own list; state then only
 * decides between loading and error when that list is empty.
 */
@Composable
fun EpisodeRowSection(
    title: String,
    state: LoadState<List<Episode>>?,
    items: List<Episode>? = state?.value,
) {
    // Nothing to show: hide the whole section.
    if (state == null && items.isNullOrEmpty()) return
    // There is no empty hint, so a loaded empty list always hides the section.
    if (state != null && state.value != null && items.isNullOrEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        SectionHeader(title)
        Spacer(Modifier.height(10.dp))
        // Items take priority over state, so a list already on screen stays even if a later load
        // failed. Without items, the skeleton shows while the load is pending and the error only
        // once state.failed is set.
        when {
            // Each row gets the full list as its queue, and ep.id is the item key, so ids must be
            // unique within the list because LazyRow rejects duplicate keys.
            !items.isNullOrEmpty() -> LazyRow(
                contentPadding = PaddingValues(horizontal = Dims.edge, vertical = if (Device.isTV) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
            ) {
                itemsIndexed(
                    items = items,
                    key = { _, ep -> ep.id },
                ) { _, ep ->
                    EpisodeRow(ep, items)
                }
            }
            // Reached only with no items and a non-null state whose value is still null, that is,
            // while loading.
            state != null && !state.failed -> {
                SkeletonRow()
            }
            else -> {
                // At this point state is non-null with failed set, so the {} fallback for onRetry
                // is not reached.
                ErrorRetry(
                    message = stringResource(R.string.error_loading_podcasts),
                    canRetry = true,
                    onRetry = state?.retry ?: {},
                )
            }
        }
    }
}

@Composable
fun EpisodeRow(
    episode: Episode,
    queue: List<Episode>,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
) {
    val current by RadioController.episode.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val progress by Library.progress.collectAsState()
    val isCurrent = current?.id == episode.id
    val shape = RoundedCornerShape(12.dp)
    // The whole row opens the episode detail with its queue; the play button at the end handles
    // playback separately.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .tvClickable(shape, 1.02f, requester) {
                Nav.episode(episode, queue)
            }
            .padding(horizontal = 8.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A finished entry gets a check mark before the date and duration.
                val epProg = progress[episode.id]
                if (epProg?.finished == true) {
                    Icon(
                        Icons.Rounded.CheckCircle, stringResource(R.string.played),
                        modifier = Modifier.size(14.dp),
                        tint = T.accent
                    )
                    Spacer(Modifier.width(4.dp))
                }
                // Blank parts are dropped so that a missing date or a zero duration leaves
                // no dangling " · " separator.
                val meta = listOf(
                    formatEpisodeDate(episode.releaseDate),
                    formatDurationShort(episode.durationMs)
                ).filter { it.isNotBlank() }.joinToString(" · ")
                Text(meta, color = T.secondary, fontSize = 12.sp, maxLines = 1)
            }
            Spacer(Modifier.height(2.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The equalizer appears before the title only while this episode is current and
                // actually playing.
                if (isCurrent && playing) {
                    EqualizerBars()
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    text = episode.displayTitle,
                    color = if (isCurrent) T.accent else T.text,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // An empty summary takes no space; a non-empty one is cut at two lines.
            if (episode.summary.isNotEmpty()) {
                Spacer(Modifier.height(2.dp))
                Text(
                    text = episode.summary,
                    color = T.secondary,
                    fontSize = 13.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
            val epProgress = progress[episode.id]
            // Only an in-progress entry gets the bar and the remaining time.
            if (epProgress?.inProgress == true) {
                Spacer(Modifier.height(8.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    ProgressLine(
                        progress = epProgress.fraction,
                        modifier = Modifier
                            .widthIn(max = 160.dp)
                            .fillMaxWidth(0.5f)
                    )
                    Spacer(Modifier.width(8.dp))
                    // Remaining time is duration minus position, clamped at zero so a position
                    // past the end does not go negative; e.g. 3_600_000 minus 1_500_000 leaves
                    // 2_100_000 ms, shown as 35 minutes.
                    val left = (epProgress.durationMs - epProgress.positionMs).coerceAtLeast(0L)
                    Text(
                        stringResource(R.string.time_left, formatDurationShort(left)),
                        color = T.secondary, fontSize = 12.sp, maxLines = 1
                    )
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        // The icon and its spoken label use the same current-and-playing test; a tap toggles the
        // current episode or starts this one with the queue.
        CircleIconButton(
            icon = if (isCurrent && playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            contentDescription = stringResource(if (isCurrent && playing) R.string.pause else R.string.play),
            size = 44.dp,
            background = T.surface,
            onClick = {
                if (isCurrent) RadioController.togglePlay()
                else RadioController.playEpisode(episode, queue)
            }
        )
    }
}

/**
 * Converts to whole seconds, clamped at zero, then splits into hours, minutes and seconds, with
 * hours shown only when non-zero: 3_725_000 gives "1:02:05", 125_000 gives "2:05", and negative
 * input gives "0:00".
 */
internal fun formatSeconds(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    val h = total / 3600
    val m = (total % 3600) / 60
    val s = total % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
}

/**
 * Truncates to whole hours and minutes: 5_400_000 gives "1u 30m" and 1_800_000 gives "30m". Zero
 * or negative input gives "", because neither count is positive and the "<1m" branch needs ms
 * above zero.
 */
private fun formatDurationLong(ms: Long): String {
    val h = ms / 3_600_000
    val m = (ms % 3_600_000) / 60_000
    return when {
        h > 0 -> "${h}u ${m}m"
        m > 0 -> "${m}m"
        // A positive duration under a minute shows "<1m".
        ms > 0 -> "<1m"
        else -> ""
    }
}

// A bar that shows the current episode with its art, title, status, play or pause
// and skip controls, and a progress line.
@Composable
fun EpisodeMiniPlayer(episode: Episode, modifier: Modifier = Modifier) {
    // Each value comes from its own RadioController flow, so any change in playback recomposes the
    // bar.
    val isPlaying by RadioController.isPlaying.collectAsState()
    val buffering by RadioController.buffering.collectAsState()
    val error by RadioController.error.collectAsState()
    val position by RadioController.position.collectAsState()
    val duration by RadioController.duration.collectAsState()
    // A zero or negative duration gives 0 instead of dividing; e.g. position 90_000 of 360_000
    // gives 0.25.
    val progress = if (duration > 0) position.toFloat() / duration else 0f

    // Padding comes before clip and background, so the 8dp and 6dp margins stay outside the
    // rounded coloured bar and outside the tap area, which sets AppState.showPlayer.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(T.elevated)
            .tvClickable(
                // tap the mini player to open the full player
                shape = RoundedCornerShape(14.dp),
                1f,
            ) { AppState.showPlayer = true },
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            PodcastArt(episode.art, episode.podcastName, Modifier.size(44.dp), 8.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    episode.displayTitle,
                    color = T.text,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // On error, the second line swaps the podcast name for the unreachable message in
                // a different colour.
                Text(
                    if (error) stringResource(R.string.episode_unreachable) else episode.podcastName,
                    color = if (error) T.live else T.secondary,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The 40dp spinner and the 40dp button share a 44dp box and the button is drawn on top
            // with a transparent background, so the spinner shows around it while buffering; an
            // error hides the spinner.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                if (buffering && !error) {
                    CircularProgressIndicator(Modifier.size(40.dp), color = T.accent, strokeWidth = 2.dp)
                }
                // Buffering counts as playing for the icon and its description, so Pause shows
                // while audio loads; an error turns the button into retry.
                CircleIconButton(
                    icon = when {
                        error -> Icons.Rounded.Refresh
                        isPlaying || buffering -> Icons.Rounded.Pause
                        else -> Icons.Rounded.PlayArrow
                    },
                    contentDescription = stringResource(if (error) R.string.retry else if (isPlaying || buffering) R.string.pause else R.string.play),
                    size = 40.dp,
                    background = Color.Transparent,
                ) {
                    if (error) RadioController.retry() else RadioController.togglePlay()
                }
            }
            // Only a forward skip is offered in the mini player; it calls skipForward on the
            // controller.
            SkipIconButton(forward = true, size = 40.dp) { RadioController.skipForward() }
        }
        // Takes the fraction computed from position and duration above; ProgressLine clamps it to
        // 0..1.
        ProgressLine(
            progress,
            Modifier.fillMaxWidth().padding(horizontal = 12.dp).padding(bottom = 6.dp),
            height = 2.dp,
        )
    }
}

/** Television-style skip button — back = counterclockwise 15, forward = mirrored clockwise 30. */
@Composable
fun SkipIconButton(
    forward: Boolean,
    modifier: Modifier = Modifier,
    size: Dp = 56.dp,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // The label describes the whole button for accessibility through semantics on the Box, while
    // the Icon itself has no description.
    val description = stringResource(if (forward) R.string.skip_forward_30 else R.string.skip_back_15)
    Box(
        modifier = modifier
            .size(size)
            .tvClickable(shape = CircleShape, scale = 1.1f, focusRequester = focusRequester, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        // The same replay glyph serves both directions; for forward it is mirrored horizontally
        // with scaleX = -1.
        Icon(
            Icons.Rounded.Replay,
            contentDescription = null,
            tint = Color.White,
            modifier = Modifier
                .size(size * 0.62f)
                .graphicsLayer { if (forward) scaleX = -1f },
        )
        // The numeral's size and offset scale with the button: at the 56dp default the text is
        // about 10.6sp and is pushed down about 3.4dp, and at 40dp it is about 7.6sp and 2.4dp.
        Text(
            text = if (forward) "30" else "15",
            color = Color.White,
            fontSize = (size.value * 0.19f).sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(top = size * 0.06f),
        )
    }
}

/** Segmented control; selecting a segment calls onSelect with its index. */
@Composable
fun SegmentedControl(
    labels: List<String>,
    selected: Int,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    onSelect: (Int) -> Unit,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(T.surface)
            .padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Each segment gets weight 1, so the labels share the width equally; a selected index
        // outside the list leaves every segment unselected.
        labels.forEachIndexed { i, label ->
            val sel = i == selected
            // Only segment 0 takes the requester, so requesting focus lands on the first segment.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .tvClickable(
                        shape = RoundedCornerShape(9.dp),
                        scale = 1.03f,
                        focusRequester = if (i == 0) requester else null,
                    ) { onSelect(i) }
                    .background(if (sel) T.accent else Color.Transparent)
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    color = if (sel) Color.White else T.secondary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                )
            }
        }
    }
}

// The PodcastRowSection composable lays out a section header and a horizontal row
// of podcasts, an error with retry, or a loading skeleton.
@Composable
fun PodcastRowSection(
    title: String,
    state: LoadState<List<Podcast>>?,
    localPodcasts: List<Podcast>? = state?.value,
    onAction: (() -> Unit)? = null,
    highlighted: Boolean = false,
    firstItemFocus: FocusRequester? = null,
) {
    // Three outcomes: nothing at all, a header over the podcast row, or a header over a skeleton
    // or error when there are no podcasts yet.
    when {
        state == null && localPodcasts.isNullOrEmpty() -> Unit // section disabled
        // Loaded, but nothing to show.
        state?.value != null && localPodcasts.isNullOrEmpty() -> Unit
        else -> Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top) {
            // The header action is passed only when podcasts are present; while loading or after a
            // failure the header has none.
            SectionHeader(
                title = title,
                onAction = if (localPodcasts.isNullOrEmpty()) null else onAction,
            )
            Spacer(Modifier.height(10.dp))
            when {
                !localPodcasts.isNullOrEmpty() -> {
                    // On TV the row gets extra vertical padding so focused items have room.
                    LazyRow(
                        contentPadding = PaddingValues(
                            horizontal = Dims.edge,
                            vertical = if (Device.isTV) 10.dp else 0.dp,
                        ),
                        horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
                    ) {
                        // With highlighted set, each card shows its 1-based position as a badge,
                        // e.g. the third podcast shows 3; podcast.id is the item key, so ids must
                        // be unique in the list.
                        itemsIndexed(localPodcasts, key = { _, podcast -> podcast.id }) { index, podcast ->
                            PodcastCard(
                                podcast = podcast,
                                count = if (highlighted) index + 1 else null,
                                modifier = if (index == 0 && firstItemFocus != null) {
                                    Modifier.focusRequester(firstItemFocus)
                                } else {
                                    Modifier
                                },
                            )
                        }
                    }
                }
                // Distinct error state with a retry button (not styled as an empty list).
                state?.failed == true -> ErrorRetry(
                    message = stringResource(R.string.error_loading_podcasts),
                    canRetry = true,
                    onRetry = state.retry,
                )
                else -> SkeletonRow()
            }
        }
    }
}

/**
 * Maps a numeric genre id to a string resource; any id not listed, including zero or negatives,
 * gets genre_other.
 */
fun podcastGenreLabel(id: Int): Int = when (id) {
    1303 -> R.string.pgenre_comedy
    1305 -> R.string.pgenre_kids
    1310 -> R.string.pgenre_music
    1318 -> R.string.pgenre_technology
    1321 -> R.string.pgenre_business
    1324 -> R.string.pgenre_society
    1512 -> R.string.pgenre_health
    1533 -> R.string.pgenre_science
    1545 -> R.string.pgenre_sports
    1487 -> R.string.pgenre_history
    1488 -> R.string.pgenre_true_crime
    1489 -> R.string.pgenre_news
    else -> R.string.genre_other
}

/** Glyph per podcast genre id; falls back to a headphone glyph. */
fun podcastGenreIcon(id: Int): ImageVector = when (id) {
    // Covers the same twelve ids as podcastGenreLabel, so a genre with its own label also gets its
    // own glyph.
    1303 -> Icons.Rounded.Mood            // Comedy
    1305 -> Icons.Rounded.ChildCare       // Kids
    1310 -> Icons.Rounded.MusicNote       // Music
    1318 -> Icons.Rounded.Computer        // Technology
    1321 -> Icons.Rounded.Work            // Business
    1324 -> Icons.Rounded.People          // Society
    1512 -> Icons.Rounded.FitnessCenter   // Health
    1533 -> Icons.Rounded.School          // Science
    1545 -> Icons.Rounded.SportsSoccer    // Sports
    1487 -> Icons.Rounded.History         // History
    1488 -> Icons.Rounded.Gavel           // True Crime
    1489 -> Icons.Rounded.Newspaper       // News
    else -> Icons.Rounded.Headphones      // other genres
}

/** mm:ss / h:mm:ss for the player time row. */
fun formatClock(ms: Long): String {
    // Negative input is clamped before dividing, so it shows "0:00"; 59_999 ms truncates to 59
    // seconds, "0:59", and 7_200_000 gives "2:00:00".
    val s = (ms.coerceAtLeast(0L) / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val sec = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
}

/** Compact episode length, rounded to whole minutes. */
@Composable
fun formatDurationShort(ms: Long): String {
    // Zero or negative lengths give an empty string, which EpisodeRow drops when joining its meta
    // text.
    if (ms <= 0) return ""
    // Adds half a minute before dividing to round to the nearest minute, and clamps to at least
    // one: 89_000 gives 1, 90_000 gives 2, 10_000 gives 1, and 3_690_000 gives 62, shown as 1 hour
    // 2 minutes.
    val totalMin = ((ms + 30_000) / 60_000).coerceAtLeast(1L)
    val h = totalMin / 60
    val m = totalMin % 60
    // The function is @Composable because stringResource needs a composition, so it cannot be
    // called from plain code; a whole number of hours passes 0 minutes to hours_minutes.
    return if (h > 0) stringResource(R.string.hours_minutes, h.toInt(), m.toInt())
    else stringResource(R.string.minutes_n, m.toInt())
}

/** ISO date -> locale-medium date, or "" if unparsable. */
fun formatEpisodeDate(iso: String): String {
    // Any parse failure returns "" instead of throwing; the medium style follows the device
    // locale.
    val date = parseIsoDate(iso) ?: return ""
    return java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, Locale.getDefault()).format(date)
}

/** Parse an ISO-8601 timestamp or a plain YYYY-MM-DD date. Null on short/unparsable input. */
fun parseIsoDate(iso: String): Date? {
    // Input shorter than ten characters after trimming cannot hold a full year-month-day, so it
    // returns null without trying any pattern.
    val t = iso.trim()
    if (t.length < 10) return null
    // Patterns are tried in order and the first that parses wins: a UTC timestamp ending in a
    // literal Z, then one with a numeric offset such as +02:00, then the date alone. A timestamp
    // with fractional seconds fails both timestamp patterns and falls through to the date, coming
    // back as midnight UTC of that day.
    for (pattern in listOf("yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd")) {
        // A fresh formatter per pattern and call means no SimpleDateFormat instance is shared,
        // since that class is not thread-safe. UTC applies to patterns without an offset, and
        // lenient mode lets out-of-range fields roll over instead of failing.
        val f = SimpleDateFormat(pattern, Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC"); isLenient = true
        }
        // The date-only pattern sees just the first ten characters; the timestamp patterns get the
        // whole trimmed string.
        val input = if (pattern == "yyyy-MM-dd") t.take(10) else t
        // A ParseException from a non-matching pattern is caught, and the loop moves on to the
        // next pattern.
        runCatching { f.parse(input) }.getOrNull()?.let { return it }
    }
    return null
}

/** 1.25 -> "1.25×", 2.0 -> "2×". */
fun speedLabel(v: Float): String {
    // Uses the default locale's separators, with up to two decimals and none forced: 1.25 gives
    // "1.25" in an English locale and "1,25" in Dutch, 2.0 gives "2", and 1.333 is rounded to
    // "1.33".
    val nf = java.text.NumberFormat.getNumberInstance(Locale.getDefault()).apply {
        maximumFractionDigits = 2; minimumFractionDigits = 0
    }
    return "${nf.format(v.toDouble())}×"
}

@Composable
fun episodeCount(n: Int): String {
    // n picks the plural form, while the formatted copy is the text inserted, so large counts get
    // the locale's grouping, e.g. 1200 as "1,200" in English.
    val nf = java.text.NumberFormat.getIntegerInstance()
    return pluralStringResource(R.plurals.episode_count, n, nf.format(n.toLong()))
}
