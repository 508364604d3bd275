package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.GENRE_TAGS
import nl.alterex.tunr.player.PlaybackService
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.heading

/**
 * Reads worldwide only when a chip is clicked, so the tag grid uses the toggle state at tap time,
 * not at composition time.
 */
private class PopularGenresItem(private val worldwide: MutableState<Boolean>, private val cc: String?)
    : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // Top padding sets this heading apart from the content above; bottom padding is kept small
        // so the title stays tied to its chips.
        Text(stringResource(R.string.popular_genres), Modifier.padding(start = Dims.edge, top = 16.dp, end = Dims.edge, bottom = 10.dp), style = heading(Dims.titleSize))
        FlowRow(
            Modifier.padding(horizontal = Dims.edge, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Chips wrap onto new rows; the 8dp spacing applies both between chips in a row and
            // between rows.
            GENRE_TAGS.forEach { g ->
                // Worldwide search drops the country code from the tag grid
                Chip(stringResource(PlaybackService.genreLabel(g))) { Nav.grid(GridSource.Tag(g, if (worldwide.value) null else cc)) }
            }
        }
    }
}
