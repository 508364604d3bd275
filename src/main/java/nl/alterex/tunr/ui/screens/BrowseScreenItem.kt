package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import nl.alterex.tunr.R
import nl.alterex.tunr.ui.BrowseTile

// Tegel van het bladerscherm; alleen de lokale tegel toont de regio.
private class BrowseScreenItem(
    private val items: List<Any?>,
    private val first: FocusRequester,
    private val region: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, i: Int) {
        // Any element that is not a Tile throws a ClassCastException.
        val t = items[i] as Tile
        // Only index 0 gets the focus requester, so the first tile takes the initial focus. The
        // region text is shown only for the tile titled browse_local.
        BrowseTile(
            stringResource(t.title), t.icon, t.palette, Modifier.aspectRatio(1.35f),
            region = if (t.title == R.string.browse_local) region.value else null,
            requester = if (i == 0) first else null,
            onClick = t.action,
        )
    }
}
