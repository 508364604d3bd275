/*
 * Shows a full-screen station list for a GridSource, either loaded over the network or taken from
 * the user's library. The library flows and the loader feed a single nullable list. A null list
 * means the stations are still loading or the load failed, and an empty list shows a message.
 * Otherwise the Top100 source gets numbered rows and every other source gets a card grid with a
 * header of actions. The same focus requester goes to the error view or the first row or card, so
 * one element takes the initial focus.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.Device
import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.player.RadioController
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.PillButton
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.SkeletonRow
import nl.alterex.tunr.ui.StationCard
import nl.alterex.tunr.ui.StationRow
import nl.alterex.tunr.ui.TopBar
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.rememberInitialFocus
import nl.alterex.tunr.ui.rememberLoad
import nl.alterex.tunr.ui.stationCount

// Full-screen list of stations for a GridSource: ranked rows for the top 100, a card grid otherwise.
@Composable
internal fun StationGridScreen(source: GridSource, onClose: () -> Unit) {
    // Collecting these flows as state makes the screen recompose when favorites, recents or the
    // local region change, even while it is open.
    val gFavorites by Library.favorites.collectAsState()
    val gRecents by Library.recents.collectAsState()
    val gMyRegion by Library.localRegion.collectAsState() // for the "Make this my region" pill

    // The load is keyed by source, and the value, failed flag and retry callback it returns are
    // read further down.
    val loader = rememberLoad(source) {
        when (source) {
            is GridSource.Popular -> RadioBrowser.popular(source.cc, 100)
            is GridSource.Trending -> RadioBrowser.trending(source.cc, 100)
            is GridSource.Tag -> RadioBrowser.byTag(source.tag, source.cc, 100)
            is GridSource.Region -> RadioBrowser.byState(source.cc, source.state, 100)
            is GridSource.Language -> RadioBrowser.byLanguage(source.name, 100)
            // Favorites and Recents never read this empty result, because gList takes their lists
            // from the library instead.
            GridSource.Top100 -> RadioBrowser.top100()
            // Favorites and recents come from the library, not the network.
            GridSource.Favorites, GridSource.Recents -> emptyList()
        }
    }
    // A null list is the loading or failed state. Only network sources can be null here, since the
    // library lists are never null.
    val gList: List<Station>? = when (source) {
        GridSource.Favorites -> gFavorites
        GridSource.Recents -> gRecents
        else -> loader.value
    }
    // Each source maps to exactly one title. Popular passes the country code as the fallback when
    // no localized country name is found.
    val gTitle = when (source) {
        is GridSource.Popular -> stringResource(
            R.string.popular_in, localizedCountryName(source.cc, source.cc)
        )
        is GridSource.Trending -> stringResource(R.string.trending)
        // A tag outside the known genres is its own title.
        is GridSource.Tag -> (PlaybackService.genreLabel(source.tag).takeIf { it != R.string.genre_other }?.let { stringResource(it) } ?: source.tag) +
            if (source.cc == null) " · " + stringResource(R.string.worldwide) else ""
        is GridSource.Region -> source.state
        is GridSource.Language -> source.label
        GridSource.Top100 -> stringResource(R.string.browse_top100)
        GridSource.Favorites -> stringResource(R.string.your_favorites)
        GridSource.Recents -> stringResource(R.string.continue_listening)
    }
    // Only the top 100 source is shown as ranked rows instead of cards.
    val isTop = source == GridSource.Top100
    // The focus key changes from false to true when the first non-empty list arrives, so focus can
    // be requested again once there is a first item to hold it.
    val gInitialFocus = rememberInitialFocus(key = gList?.isNotEmpty() == true)

    Column(
        Modifier.fillMaxSize().statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TopBar(gTitle, onClose)
        when {
            // Testing for null first lets the later branches treat gList as non-null. A failure
            // shows a retry control that takes the initial focus, and otherwise placeholders are
            // shown.
            gList == null -> if (loader.failed) {
                ErrorRetry(focusRequester = gInitialFocus, onRetry = loader.retry)
            } else {
                // Three skeleton rows with gaps stand in for content while the load is pending.
                Column { repeat(3) { SkeletonRow(); Spacer(Modifier.padding(8.dp)) } }
            }

            // An empty list stops here, so the grid branch below always has at least one station
            // and the first() calls in the Play and Shuffle actions cannot throw.
            gList.isEmpty() -> Text(
                stringResource(R.string.no_stations), color = T.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().padding(32.dp),
            )

            // The side padding is 8dp narrower than Dims.edge, which leaves room for the rows' own
            // inset.
            isTop -> LazyColumn(
                contentPadding = PaddingValues(
                    start = Dims.edge - 8.dp, end = Dims.edge - 8.dp,
                    bottom = bottomContentPadding,
                ),
            ) {
                // Rank counts from one, so the first station is shown as 1 and the hundredth as
                // 100. Lazy keys must be unique, and a repeated uuid would make Compose throw.
                itemsIndexed(gList, key = { _, s -> s.uuid }) { i, station ->
                    StationRow(
                        station, gList, rank = i + 1,
                        focusRequester = if (i == 0) gInitialFocus else null,
                    )
                }
            }

            else -> {
                // TV and wide screens share the larger minimum cell width, while phones use 104dp.
                val minCell = when {
                    Device.isTV() -> 150.dp
                    isWide() -> 150.dp
                    else -> 104.dp
                }
                // TV always gets six fixed columns, so minCell matters only for the adaptive case.
                // For example, a 420dp content width fits at most four 104dp cells, and fewer once
                // the gaps are counted.
                val cols = if (Device.isTV()) GridCells.Fixed(6) else GridCells.Adaptive(minCell)
                LazyVerticalGrid(
                    columns = cols,
                    contentPadding = PaddingValues(
                        start = Dims.edge, end = Dims.edge, top = 4.dp,
                        bottom = bottomContentPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (Device.isTV()) 24.dp else 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
                ) {
                    // The header item spans the full row, so the actions sit above the cards
                    // rather than in the first cell.
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Row(
                            Modifier.padding(bottom = 4.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Play starts the first station and passes the whole list, in its
                            // shown order, as the queue.
                            PillButton(
                                stringResource(R.string.play),
                                Icons.Rounded.PlayArrow, filled = true,
                            ) { RadioController.play(gList.first(), queue = gList) }
                            PillButton(
                                stringResource(R.string.shuffle), Icons.Rounded.Shuffle,
                                filled = false,
                            ) {
                                // Shuffling makes a new list, so the grid keeps its order. The
                                // shuffled copy is the queue and its first station plays.
                                val shuffled = gList.shuffled()
                                RadioController.play(shuffled.first(), queue = shuffled)
                            }
                            // Region grids offer to make that region the user's own.
                            if (source is GridSource.Region) {
                                // The region is matched by its state name. The label and icon then
                                // show whether it is already the user's region, and tapping stores
                                // it again either way.
                                val isMine = gMyRegion == source.state
                                PillButton(
                                    stringResource(if (isMine) R.string.my_region else R.string.make_my_region),
                                    if (isMine) Icons.Rounded.Check else Icons.Rounded.Place,
                                    filled = false,
                                ) { Library.setLocalRegion(source.state) }
                            }
                            Spacer(Modifier.width(4.dp))
                            // The count sits 8dp lower so its text lines up with the pill labels.
                            Text(
                                stationCount(gList.size),
                                color = T.secondary,
                                modifier = Modifier.padding(top = 8.dp),
                            )
                        }
                    }
                    // Cards are keyed by uuid like the rows. Their width is left unspecified so
                    // the grid cell decides it, and each card gets the whole list, as the rows do.
                    itemsIndexed(
                        gList,
                        key = { _, s -> s.uuid },
                    ) { i, station ->
                        StationCard(
                            station, gList,
                            width = Dp.Unspecified,
                            focusRequester = if (i == 0) gInitialFocus else null,
                        )
                    }
                }
            }
        }
    }
}
