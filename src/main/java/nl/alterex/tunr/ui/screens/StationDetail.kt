/*
 * Builds a station's detail page in Compose. StationDetailScreen stacks three items in a
 * LazyColumn: a top bar with only a back button, the info block from DetailInfo, and a row of
 * similar stations. The similar stations are loaded once per station uuid by the station's first
 * tag, with the station itself filtered out. DetailInfo collects RadioController's station,
 * playback, now-playing and artwork flows, plus Library favorites, so its buttons and now-playing
 * card recompose whenever those flows emit. Tag chips, "See all" and the map button navigate
 * through Nav and AppState.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.NumberFormat
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.AppState
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.EqualizerBars
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LivePill
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.StationArt
import nl.alterex.tunr.ui.StationRowSection
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.Tab
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad

/**
 * Full station page: the station's own information — artwork, metadata,
 * tags, codec details, and whatever is playing right now — plus options that
 * concern the station itself (play, favorite, share, website, map).
 */
@Composable
fun StationDetailScreen(station: Station, onClose: () -> Unit) {
    // On wide layouts the info block is start-aligned; otherwise it is centered.
    val wide = isWide()
    // Keyed on uuid, so opening a different station reloads the list. A station with no first tag
    // yields an empty list without a search. An empty countryCode becomes null, so for example a
    // station with code "" is searched by tag alone rather than by tag plus country. The call asks
    // for 30 results, and the current station is then removed.
    val similar = rememberLoad(station.uuid) {
        station.firstTag?.let {
            RadioBrowser.byTag(it, station.countryCode.ifEmpty { null }, 30)
                .filter { s -> s.uuid != station.uuid }
        }.orEmpty()
    }
    // The focus requester is keyed on the same uuid and is handed to the play button in
    // DetailInfo.
    val requester = rememberInitialFocus(key = station.uuid)

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(T.bg),
        contentPadding = PaddingValues(bottom = bottomContentPadding),
        verticalArrangement = Arrangement.spacedBy(Dims.sectionGap),
    ) {
        // Each section is its own lazy item, and the column's spacedBy puts Dims.sectionGap
        // between them.
        item { StationHeader(onClose) }
        item { DetailInfo(station, requester, wide) }
        item { SimilarStations(similar, station) }
    }
}

/** The page's top bar: only the back button, as on the podcast and episode pages. */
@Composable
internal fun StationHeader(onClose: () -> Unit) {
    // The empty title leaves the bar with nothing but its close action.
    TopBar(title = "", onClose = onClose)
}

/**
 * A row of stations that share this station's first tag; tapping one plays it with the row as its
 * queue, and "See all" opens that tag's grid, as the tag chips do.
 */
@Composable
internal fun SimilarStations(similar: LoadState<List<Station>>, station: Station) {
    // onSeeAll is null when the station has no first tag. Otherwise it opens the tag grid with the
    // same country filter used to load this row.
    StationRowSection(
        stringResource(R.string.similar_stations), similar,
        onSeeAll = station.firstTag?.let { tag -> { Nav.grid(GridSource.Tag(tag, station.countryCode.ifEmpty { null })) } },
    )
}

/**
 * Renders the title, place line, action buttons, now-playing card, tag chips and technical grid.
 * startAligned switches every text and row between start and centered alignment.
 */
@Composable
internal fun DetailInfo(station: Station, requester: FocusRequester, startAligned: Boolean) {
    val ctx = LocalContext.current
    // Each collectAsState subscribes to a flow, and any new emission recomposes this block.
    val current by RadioController.station.collectAsState()
    val playing by RadioController.isPlaying.collectAsState()
    val nowPlaying by RadioController.nowPlaying.collectAsState()
    val artwork by RadioController.artwork.collectAsState()
    val favorites by Library.favorites.collectAsState()
    // Favorite status is a linear scan of the favorites list by uuid, not by object identity.
    val isFavorite = favorites.any { it.uuid == station.uuid }
    // A null current station (nothing loaded) makes this false.
    val isCurrent = current?.uuid == station.uuid
    // Copied into a plain local because a delegated property cannot be smart-cast; this lets the
    // card below use np.line after the null check.
    val np = nowPlaying
    val align = if (startAligned) TextAlign.Start else TextAlign.Center
    val alignSelf = if (startAligned) Alignment.Start else Alignment.CenterHorizontally

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = Dims.edge), horizontalAlignment = alignSelf) {
        // The title uses a larger heading on TV and is cut with an ellipsis after three lines.
        Text(
            station.displayName,
            style = heading(if (Device.isTV) 34.sp else 28.sp),
            textAlign = align,
            overflow = TextOverflow.Ellipsis,
            maxLines = 3,
        )
        Spacer(Modifier.height(4.dp))
        Text(station.placeLine(), color = T.secondary, fontSize = 15.sp, textAlign = align)

        Spacer(Modifier.height(18.dp))
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp, alignSelf),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The label reads Pause only when this station is both current and playing. A click on
            // the current station toggles playback; any other station starts playing with a
            // one-item queue of itself.
            PillButton(
                label = stringResource(if (isCurrent && playing) R.string.pause else R.string.play),
                icon = if (isCurrent && playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                focusRequester = requester,
                onClick = {
                    if (isCurrent) RadioController.togglePlay() else RadioController.play(station, listOf(station))
                },
            )
            // Filled, accent-tinted heart when favorited, outline in white otherwise; both states
            // call the same toggle.
            CircleIconButton(
                if (isFavorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                stringResource(if (isFavorite) R.string.remove_favorite else R.string.add_favorite),
                tint = if (isFavorite) T.accent else Color.White,
            ) { Library.toggleFavorite(station) }
            // Sharing is left out on TV.
            if (!Device.isTV) {
                CircleIconButton(Icons.Rounded.Share, stringResource(R.string.share)) {
                    shareStation(ctx, station)
                }
            }
            // The website button appears only off TV and only when homepage begins with "http",
            // which also admits "https" links.
            if (!Device.isTV && station.homepage.startsWith("http")) {
                CircleIconButton(Icons.Rounded.Language, stringResource(R.string.website)) {
                    openUrl(ctx, station.homepage)
                }
            }
            // Only stations with coordinates get the map button. It sets the focus station,
            // switches to the map tab, then clears the navigation stack.
            if (station.hasGeo) {
                CircleIconButton(Icons.Rounded.Public, stringResource(R.string.show_on_map)) {
                    AppState.mapFocus = station
                    AppState.tab = Tab.MAP
                    Nav.clear()
                }
            }
        }

        // What's on air right now.
        if (isCurrent && np != null) {
            Spacer(Modifier.height(18.dp))
            // The card is capped at 520dp wide. It stays visible while paused because its
            // condition checks only isCurrent and np, not playing.
            Row(
                modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp)).background(T.surface).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StationArt(station, Modifier.size(52.dp), 8.dp, artwork)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LivePill()
                        Spacer(Modifier.width(8.dp))
                        // The bars are given the live playing flag, so a paused current station
                        // still shows the card with the bars in their not-playing state.
                        EqualizerBars(isPlaying = playing)
                    }
                    Spacer(Modifier.height(4.dp))
                    Text(
                        np.line, color = T.text, fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2,
                    )
                }
            }
        }

        // With no tags, both the chip row and its spacer are skipped.
        if (station.tagList.isNotEmpty()) {
            Spacer(Modifier.height(18.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp, alignSelf),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip opens that tag's grid with the same empty-to-null country rule used
                // for the similar row.
                station.tagList.forEach { tag ->
                    Chip(tag) { Nav.grid(GridSource.Tag(tag, station.countryCode.ifEmpty { null })) }
                }
            }
        }

        // The station's technical profile, shown as a two-column grid.
        Spacer(Modifier.height(18.dp))
        // The integer formatter follows the default locale, so 12345 votes shows as "12,345" in an
        // English locale.
        val numFormat = NumberFormat.getIntegerInstance()
        // Six label/value pairs are chunked into three rows of two. A blank codec or a bitrate of
        // zero or less shows "—". Language keeps only the first comma-separated entry, trimmed and
        // capitalized, so "dutch, english" becomes "Dutch", and a blank result becomes "—".
        val rows = listOf(
            stringResource(R.string.info_codec) to (station.codec.ifBlank { "—" }),
            stringResource(R.string.info_bitrate) to (
                if (station.bitrate > 0) stringResource(R.string.kbps, station.bitrate) else "—"
            ),
            stringResource(R.string.info_language) to
                station.language.split(',').firstOrNull()?.trim()
                    ?.replaceFirstChar { it.uppercase() }.orEmpty().ifBlank { "—" },
            stringResource(R.string.info_votes) to numFormat.format(station.votes),
            stringResource(R.string.info_listeners) to numFormat.format(station.clickCount),
            stringResource(R.string.info_hls) to stringResource(if (station.isHls) R.string.yes else R.string.no),
        ).chunked(2)

        Column(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(T.surface),
        ) {
            // A 1dp divider is drawn before every row except the first, giving lines only between
            // rows.
            rows.forEachIndexed { rowIndex, pair ->
                if (rowIndex > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(T.stroke))
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    // Each cell has weight 1, so the two cells share the row equally. Values are
                    // limited to one line with an ellipsis so long text cannot change the row
                    // height.
                    pair.forEach { (label, value) ->
                        Column(modifier = Modifier.weight(1f).padding(14.dp)) {
                            Text(label, color = T.secondary, fontSize = 12.sp)
                            Text(
                                value, color = T.text, fontSize = 15.sp,
                                fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                        }
                    }
                }
            }
        }
    }
}
