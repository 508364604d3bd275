/*
 * Station visuals: a logo tile, a long-press menu, a list row, a card, and a titled row of cards.
 * StationArt asks LogoSources for the best candidate logo URL and loads it at its original size
 * with Coil. It reports each result back as resolved, tiny or failed, then asks again, so a broken
 * or too-small logo gives way to the next candidate; LogoLook then sets the tile's background and
 * framing. StationRow and StationCard read RadioController's current station and playing flag to
 * highlight themselves, and start playback with the given queue on a click. StationRowSection
 * turns a LoadState into a row of cards, placeholders or a retry.
 */
package nl.alterex.tunr.ui

import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Size
import kotlin.math.min
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.IconMap
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.LogoLook
import nl.alterex.tunr.data.LogoSources
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController

/** "12 stations": the count in the locale's digits picks the plural. */
@Composable
fun stationCount(n: Int): String {
    // The number format follows the default locale, which LocaleHelper.wrap sets to the app's
    // language, so 1234 shows as "1,234" in English or "1.234" in Dutch. The plural form is chosen
    // from n itself.
    val nf = java.text.NumberFormat.getIntegerInstance()
    return pluralStringResource(R.plurals.station_count, n, nf.format(n.toLong()))
}

/**
 * A station's logo, chosen by [LogoSources] and framed by [LogoLook] on the logo's own background;
 * [artwork], when given, is shown instead. Without a usable image the station's initials stand on
 * its palette gradient.
 */
@Composable
fun StationArt(
    station: Station,
    modifier: Modifier = Modifier,
    corner: Dp = 12.dp,
    artwork: String? = null,
) {
    val context = LocalContext.current
    // The icon tables load in the background; a new version can offer a better candidate.
    val version by IconMap.version.collectAsState()
    // Keyed on the uuid, so the prefetch runs again only when this tile shows another station.
    LaunchedEffect(station.uuid) { IconMap.prefetch(station) }
    // logo resets to LogoSources.best when the station or the IconMap version changes. The load
    // callbacks below also overwrite it after marking a candidate, which moves the tile on to the
    // next URL. When best returns null there is no image, only the monogram.
    var logo by remember(station.uuid, version) { mutableStateOf(LogoSources.best(station)) }
    // The flag resets when a different artwork URL arrives, so one failed artwork does not hold
    // back the next.
    var artworkFailed by remember(artwork) { mutableStateOf(false) }
    // Artwork is used only if it starts with "http" and has not failed. Otherwise the logo
    // candidate is used, so a failing artwork falls back to the logo on the next composition.
    val url = artwork?.takeIf { it.startsWith("http") && !artworkFailed } ?: logo
    // look starts from whatever LogoLook.cached holds for this URL, and onSuccess sets it again
    // after measuring. It is recreated whenever url changes.
    var look by remember(url) { mutableStateOf(url?.let { LogoLook.cached(it) }) }
    // Copied into a local val so it can be smart-cast to non-null in the branches below; a
    // delegated var cannot be.
    val current = look
    BoxWithConstraints(
        modifier
            .aspectRatio(1f)
            .clip(RoundedCornerShape(corner))
            .then(
                if (current != null) Modifier.background(Color(current.background))
                else Modifier.background(T.paletteBrush(station.displayName))
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The initials on the palette gradient show until a look is known. After that, the look's
        // own background colour replaces the gradient and the monogram is left out.
        if (current == null) ArtMonogram(station.displayName)
        if (url != null) {
            // The tile's width in pixels. LogoLook uses it to choose between filling the tile and
            // a smaller centred box.
            val tilePx = constraints.maxWidth.toFloat()
            // With no look yet, the image fills and crops the tile. With a look, isLarge decides;
            // a small logo is fitted into a box of smallBox(tilePx) pixels, converted to dp.
            // current!! is reached only when large is false, which needs current to be non-null.
            val large = current == null || current.isLarge(tilePx)
            // The original size, so LogoLook measures the logo's own pixels.
            val request = remember(url) { ImageRequest.Builder(context).data(url).size(Size.ORIGINAL).build() }
            // If the drawable is not a bitmap, onSuccess returns early and look keeps its value.
            // Artwork is only measured by LogoLook; it is never marked with LogoSources.
            AsyncImage(
                model = request,
                contentDescription = null,
                modifier = if (large) Modifier.fillMaxSize()
                else Modifier.size(with(LocalDensity.current) { current!!.smallBox(tilePx).toDp() }),
                contentScale = if (large) ContentScale.Crop else ContentScale.Fit,
                onSuccess = { state ->
                    val bitmap = (state.result.drawable as? BitmapDrawable)?.bitmap ?: return@AsyncImage
                    if (url != artwork) {
                        // Too small a logo is kept as a fallback, or dropped when even that is too
                        // small; the next candidate then gets its turn.
                        val px = min(bitmap.width, bitmap.height)
                        // Example: a 300×120 logo gives px 120. If minPx(url) returns 128, the
                        // logo is not resolved, and acceptableSmall decides whether it is kept as
                        // tiny or marked failed.
                        when {
                            // The logo is marked resolved for this station's uuid; tiny and failed
                            // marks go by URL alone.
                            px >= LogoSources.minPx(url) -> LogoSources.markResolved(station.uuid, url)
                            LogoSources.acceptableSmall(url, px) -> LogoSources.markTiny(url, px)
                            else -> LogoSources.markFailed(url)
                        }
                        // Asking again after marking lets a tiny or failed candidate be replaced.
                        // If the answer is a different URL, url changes and a new request and look
                        // are built for it.
                        logo = LogoSources.best(station)
                    }
                    look = LogoLook.of(url, bitmap)
                },
                onError = {
                    if (url == artwork) {
                        // A failed artwork only sets the flag, so the next composition falls back
                        // to the logo.
                        artworkFailed = true
                    } else {
                        // A logo that fails to load is marked failed, and best is asked for the
                        // next candidate.
                        LogoSources.markFailed(url)
                        logo = LogoSources.best(station)
                    }
                },
            )
        }
    }
}

/** A station's long-press menu: its info page, favourite, and the caller's [extraActions]. */
@Composable
fun StationMenu(
    station: Station,
    expanded: Boolean,
    onDismiss: () -> Unit,
    extraActions: List<Pair<String, () -> Unit>> = emptyList(),
) {
    // Read on every composition, even while the menu is closed, so the label and the heart match
    // the favourites as they are when the menu opens.
    val favorite = Library.favorites.collectAsState().value.any { it.uuid == station.uuid }
    DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, containerColor = T.elevated) {
        // Each item dismisses the menu first and then acts. The extra actions below follow the
        // same order.
        DropdownMenuItem(
            text = { Text(stringResource(R.string.station_info)) },
            onClick = { onDismiss(); Nav.station(station) },
            leadingIcon = { Icon(Icons.Outlined.Info, null, tint = T.text) },
        )
        DropdownMenuItem(
            text = { Text(stringResource(if (favorite) R.string.remove_favorite else R.string.add_favorite)) },
            onClick = { onDismiss(); Library.toggleFavorite(station) },
            leadingIcon = {
                Icon(if (favorite) Icons.Outlined.Favorite else Icons.Outlined.FavoriteBorder, null, tint = T.text)
            },
        )
        // Extra actions have no icon. They are shown in the order given, after the two fixed
        // items.
        extraActions.forEach { (label, action) ->
            DropdownMenuItem(text = { Text(label) }, onClick = { onDismiss(); action() })
        }
    }
}

/**
 * A list row for a station: tapping plays it with [queue] as the queue, long-pressing opens
 * [onLongClick] or, without it, the station's menu.
 */
@Composable
fun StationRow(
    station: Station,
    queue: List<Station>,
    rank: Int? = null,
    focusRequester: FocusRequester? = null,
    onLongClick: (() -> Unit)? = null,
) {
    // Each row collects both flows, so each row recomposes whenever the playing station or the
    // play state changes.
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    // The match is by uuid, so the same station from a different list still counts as current. A
    // null current means no row is current.
    val isCurrent = current?.uuid == station.uuid
    var menuOpen by remember { mutableStateOf(false) }
    // The shape, a 1.03 scale and the focus requester are passed to tvClickable by position. The
    // trailing lambda is the click, which plays this station with queue. A caller's onLongClick
    // replaces the menu entirely.
    Row(
        Modifier
            .fillMaxWidth()
            .tvClickable(
                RoundedCornerShape(12.dp), 1.03f, focusRequester,
                onLongClick = onLongClick ?: { menuOpen = true },
            ) { RadioController.play(station, queue) }
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The menu is composed inside the row so that the DropdownMenu anchors to it. It is
        // composed every time; only menuOpen decides whether it is expanded.
        StationMenu(station, menuOpen, { menuOpen = false })
        // With a rank, a centred number in a 34 dp column comes before the art.
        if (rank != null) {
            Text(
                rank.toString(), style = heading(16.sp, T.secondary),
                modifier = Modifier.width(34.dp), textAlign = TextAlign.Center,
            )
        }
        // The art is 64 dp on TV and 56 dp elsewhere, with 10 dp corners.
        StationArt(station, Modifier.size(if (Device.isTV()) 64.dp else 56.dp), 10.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The bars show only while the current station is playing. A paused current
                // station keeps its accent-coloured name but has no bars.
                if (isCurrent && playing) {
                    EqualizerBars()
                    Spacer(Modifier.width(8.dp))
                }
                Text(
                    station.displayName, color = if (isCurrent) T.accent else T.text, fontSize = 16.sp,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            // Blank parts are dropped before joining. A station with only tags shows "Pop · Rock";
            // one with neither place nor tags shows an empty line.
            val details = listOf(station.placeLine(), station.genresLine).filter { it.isNotBlank() }.joinToString(" · ")
            Text(details, fontSize = 13.sp, color = T.secondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** A square station tile with its name below; tapping plays it with [queue] as the queue. */
@Composable
fun StationCard(
    station: Station,
    queue: List<Station>,
    width: Dp = Dims.cardWidth,
    focusRequester: FocusRequester? = null,
) {
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val isCurrent = current?.uuid == station.uuid
    var menuOpen by remember { mutableStateOf(false) }
    // Dp.Unspecified fills the parent's width, as in PodcastCard.
    Column(if (width == Dp.Unspecified) Modifier.fillMaxWidth() else Modifier.width(width)) {
        // The square box is the click target; the text below is not. Unlike in StationRow, a long
        // press here always opens the menu.
        Box(
            Modifier
                .fillMaxWidth()
                .aspectRatio(1f)
                .tvClickable(
                    RoundedCornerShape(Dims.cardRadius),
                    focusRequester = focusRequester,
                    onLongClick = { menuOpen = true },
                ) { RadioController.play(station, queue) },
        ) {
            // The menu is composed inside the box so the dropdown anchors to the art.
            StationMenu(station, menuOpen, { menuOpen = false })
            StationArt(station, Modifier.fillMaxSize(), Dims.cardRadius)
            // While this station plays, an equalizer badge on a 60% black circle sits in the
            // bottom-right corner of the art.
            if (isCurrent && playing) {
                Box(
                    Modifier.align(Alignment.BottomEnd).padding(8.dp).size(30.dp)
                        .clip(CircleShape).background(Color.Black.copy(alpha = 0.6f)),
                    contentAlignment = Alignment.Center,
                ) { EqualizerBars() }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(
            station.displayName, color = if (isCurrent) T.accent else T.text, fontSize = Dims.bodySize,
            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // With no tags, the second line falls back to the place.
        Text(
            station.genresLine.ifEmpty { station.placeLine() }, color = T.secondary,
            fontSize = Dims.smallSize, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A section header over a row of station cards, placeholders while [state] loads, or a retry
 * when it failed. [stations] replaces the loaded list when given; with neither, or a loaded empty
 * list, the section is left out.
 */
@Composable
fun StationRowSection(
    title: String,
    state: LoadState<List<Station>>?,
    stations: List<Station>? = state?.value,
    onSeeAll: (() -> Unit)? = null,
    requesterFirst: FocusRequester? = null,
) {
    // With no state and no stations there is nothing to show, so the section is left out entirely.
    if (state == null && stations.isNullOrEmpty()) return
    // A finished load whose list, or its override, is empty also hides the section. States that
    // are still loading or have failed go on to the placeholders or the retry.
    if (state?.value != null && stations.isNullOrEmpty()) return
    Column(Modifier.fillMaxWidth()) {
        // "See all" is offered only when there are cards. While loading or after a failure, the
        // header has no action.
        SectionHeader(title, if (stations.isNullOrEmpty()) null else onSeeAll)
        Spacer(Modifier.height(Dims.gap))
        when {
            // Cards come first: an override list is shown even while state is loading or has
            // failed.
            !stations.isNullOrEmpty() -> LazyRow(
                contentPadding = PaddingValues(horizontal = Dims.edge, vertical = if (Device.isTV) 10.dp else 0.dp),
                horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
            ) {
                // Cards are keyed by uuid, so stations must hold each uuid only once, as cleaned()
                // ensures. Each card gets the whole list as its queue, and only the first card
                // takes requesterFirst.
                itemsIndexed(stations, key = { _, s -> s.uuid }) { index, station ->
                    StationCard(station, stations, focusRequester = if (index == 0) requesterFirst else null)
                }
            }
            // The comparison with true handles a null state and also smart-casts state, so
            // state.retry can be read here.
            state?.failed == true -> ErrorRetry(onRetry = state.retry)
            else -> SkeletonRow()
        }
    }
}
