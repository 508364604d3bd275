package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.ui.BrowseTile
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav

// Genretegel; de index bepaalt het kleurenpalet.
private class MusicItem(
    private val items: List<Any?>,
    private val first: FocusRequester,
    private val cc: String,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Any element that is not a String throws a ClassCastException.
        val g = items[i] as String
        // The index i is passed as the palette, so the tile colour follows position, not genre.
        // The click lambda is remembered per genre and country code.
        BrowseTile(
            stringResource(PlaybackService.genreLabel(g)), genreIcon(g), i,
            Modifier.aspectRatio(1.5f),
            requester = if (i == 0) first else null,
            onClick = remember(g, cc) { { Nav.grid(GridSource.Tag(g, cc)) } },
        )
    }
}
