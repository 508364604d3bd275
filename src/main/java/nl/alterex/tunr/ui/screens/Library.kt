/*
 * Builds the library screen: a header with the title and, off TV, a settings button, then a
 * segmented control that picks one of three tabs and shows that tab's content below it. Favorites
 * and recents are collected from Library's flows, so changes made anywhere recompose the grid or
 * list. The recents tab's Clear action only raises a saved flag. The dialog at the end of
 * LibraryScreen reads that flag and calls Library.clearRecents on confirm. Each recent row keeps
 * its own long-press menu state, and ConfirmDialog is a reusable two-button dialog.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.SegmentedControl
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.bottomContentPadding
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.isWide
import nl.alterex.tunr.ui.tvClickable
import nl.alterex.tunr.ui.CircleIconButton
import nl.alterex.tunr.ui.EmptyState
import nl.alterex.tunr.ui.StationCard
import nl.alterex.tunr.ui.StationMenu
import nl.alterex.tunr.ui.StationRow
import nl.alterex.tunr.ui.rememberInitialFocus

/** Favorites grid, podcasts and recently-played list in one tabbed library. */
@Composable
fun LibraryScreen() {
    // The tab index is saved so it survives rotation and process recreation. 0 means favorites, 1
    // means podcasts, and every other value falls to the recents branch of the when below.
    var tab by rememberSaveable { mutableStateOf(0) }
    // collectAsState makes this screen recompose whenever the favorites list emits, so the
    // empty-state check and grid stay current.
    val favorites by Library.favorites.collectAsState()
    val recents by Library.recents.collectAsState()
    // This flag is saved as well, so an open confirmation dialog reappears after a configuration
    // change.
    var confirmClear by rememberSaveable { mutableStateOf(false) }
    // The requester is handed to SegmentedControl below.
    val tabFocus = rememberInitialFocus()

    Column(Modifier.fillMaxSize().background(T.bg).statusBarsPadding()) {
        Row(
            Modifier.fillMaxWidth().padding(start = Dims.edge, top = 16.dp, end = Dims.edge),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(stringResource(R.string.tab_library), Modifier.weight(1f),
                style = heading(if (Device.isTV) 34.sp else 28.sp),
            )
            // The settings shortcut is shown only when not running on TV.
            if (!Device.isTV) {
                CircleIconButton(Icons.Rounded.Settings, stringResource(R.string.settings), size = 40.dp,
                    background = T.surface) {
                    Nav.push(Route.Settings)
                }
            }
        }

        // Label order must match the indexes used in the when below.
        val tabs = listOf(
            stringResource(R.string.tab_favorites),
            stringResource(R.string.podcasts),
            stringResource(R.string.recent),
        )
        // onSelect writes the chosen index back into tab, and that value alone decides which
        // branch the when renders.
        SegmentedControl(
            tabs, selected = tab, requester = tabFocus,
            modifier = Modifier
                .padding(horizontal = Dims.edge, vertical = 12.dp)
                .widthIn(max = 480.dp).fillMaxWidth(),
            onSelect = { tab = it },
        )

        // The else branch covers index 2 and any other value, so recents is the fallback.
        when (tab) {
            1 -> LibraryPodcasts()

            0 -> if (favorites.isEmpty()) {
                EmptyState(Icons.Rounded.FavoriteBorder,
                    stringResource(R.string.no_favorites_title),
                    stringResource(R.string.no_favorites_message),
                )
            } else {
                // GridCells.Adaptive fits as many columns of at least this width as it can.
                // Ignoring spacing, a 360dp-wide area gives 3 columns of 120dp at the 104dp
                // minimum.
                val minCellSize = if (isWide()) 150.dp else 104.dp
                // On TV the grid uses six columns whatever the width.
                val cells = if (Device.isTV()) GridCells.Fixed(6)
                else GridCells.Adaptive(minCellSize)
                LazyVerticalGrid(
                    columns = cells,
                    contentPadding = PaddingValues(
                        start = Dims.edge, top = 4.dp, end = Dims.edge, bottom = bottomContentPadding,
                    ),
                    verticalArrangement = Arrangement.spacedBy(if (Device.isTV()) 24.dp else 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(Dims.rowGap),
                ) {
                    // Keying by uuid keeps each card's identity when favorites reorder. Compose
                    // requires lazy keys to be unique, so a duplicate uuid in the list would
                    // throw.
                    itemsIndexed(favorites, key = { _, s -> s.uuid }) { _, station ->
                        StationCard(station, favorites, width = Dp.Unspecified)
                    }
                }
            }

            else -> if (recents.isEmpty()) {
                EmptyState(Icons.Rounded.History,
                    stringResource(R.string.no_recents_title),
                    stringResource(R.string.no_recents_message),
                )
            } else {
                // The hint and Clear row sits outside the LazyColumn, so it stays put while the
                // list scrolls.
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Dims.edge),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.long_press_hint),
                        Modifier.weight(1f), color = T.secondary, fontSize = 13.sp,
                    )
                    // Tapping Clear only opens the confirmation. Nothing is deleted until the
                    // dialog's confirm runs.
                    Text(
                        stringResource(R.string.clear),
                        Modifier.tvClickable(shape = CircleShape) { confirmClear = true }
                            .padding(horizontal = 10.dp, vertical = 6.dp),
                        color = T.accent, fontWeight = FontWeight.Bold,
                    )
                }
                // The horizontal inset is 8dp narrower than the screen edge used by the header and
                // hint row.
                LazyColumn(contentPadding = PaddingValues(
                    start = Dims.edge - 8.dp, top = 4.dp, end = Dims.edge - 8.dp, bottom = bottomContentPadding,
                )) {
                    // Keys come from station uuids, so the same uniqueness rule applies as for the
                    // favorites grid.
                    itemsIndexed(recents, key = { _, s -> s.uuid }) { _, station ->
                        RecentRow(station, recents)
                    }
                }
            }
        }
    }

    // The dialog sits outside the Column so it overlays the whole screen. Both callbacks reset
    // confirmClear, which removes the dialog on the next recomposition.
    if (confirmClear) {
        ConfirmDialog(
            title = stringResource(R.string.clear_recents),
            message = stringResource(R.string.clear_recents_confirm),
            onConfirm = { Library.clearRecents(); confirmClear = false },
            onDismiss = { confirmClear = false },
        )
    }
}

/** A recent station row whose long-press menu adds a Remove action. */
@Composable
private fun RecentRow(station: Station, list: List<Station>) {
    // Keying the saved state on uuid means a row reused for a different station starts with its
    // menu closed.
    var menuOpen by rememberSaveable(station.uuid) { mutableStateOf(false) }
    Box {
        // A long press only opens the menu. Every action in it runs through StationMenu.
        StationRow(station, list, onLongClick = { menuOpen = true })
        // The extra action pairs a label with a callback. Removing a station updates
        // Library.recents, and because that flow is collected, the row drops out of the list.
        StationMenu(
            station = station, expanded = menuOpen, onDismiss = { menuOpen = false },
            extraActions = listOf(
                stringResource(R.string.remove_from_recent) to { Library.removeRecent(station.uuid) },
            ),
        )
    }
}

/**
 * Confirm and dismiss are left entirely to the caller. onDismiss serves both the Cancel button and
 * an outside tap or back press.
 */
@Composable
fun ConfirmDialog(
    title: String, message: String,
    onConfirm: () -> Unit, onDismiss: () -> Unit,
) {
    // This requester is attached to the Cancel button via focusRequester.
    val cancelFocus = rememberInitialFocus()
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onConfirm) {
                // The confirm label is always the clear string in T.live, whatever title and
                // message are passed in.
                Text(
                    text = stringResource(R.string.clear), color = T.live,
                    fontWeight = FontWeight.Bold
                )
            }
        },
        dismissButton = { TextButton(onDismiss, Modifier.focusRequester(cancelFocus)) { Text(stringResource(R.string.cancel)) } },
        // Initial focus goes to the dismiss button above.
        title = { Text(title, style = heading(20.sp)) },
        text = { Text(message, color = T.secondary, textAlign = TextAlign.Start) },
        containerColor = T.elevated,
    )
}
