package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.PODCAST_GENRE_IDS
import nl.alterex.tunr.ui.Chip
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.podcastGenreIcon
import nl.alterex.tunr.ui.podcastGenreLabel
import nl.alterex.tunr.ui.tvClickable

internal object ComposableSingletonsSearch {

    /**
     * One chip per id in PODCAST_GENRE_IDS order, never shown as selected; tapping one pushes that
     * genre's route.
     */
    @JvmField
    internal val lambda1: @Composable FlowRowScope.() -> Unit =
        {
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

    /**
     * Genre section item: a heading and then the chips wrapped in a FlowRow, 8 dp apart in both
     * directions so wrapped rows keep the same gap as chips in a row.
     */
    @JvmField
    internal val lambda2: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.podcast_genres),
                modifier = Modifier.padding(start = Dims.edge, top = 8.dp, end = Dims.edge, bottom = 10.dp),
                style = heading(Dims.titleSize)
            )
            FlowRow(
                modifier = Modifier.padding(horizontal = Dims.edge),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                content = lambda1
            )
        }

    /**
     * Plain heading with no Clear action, the same text and padding as the row version below.
     */
    @JvmField
    internal val lambda3: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                stringResource(R.string.recent_searches),
                modifier = Modifier.padding(start = Dims.edge, top = 24.dp, end = Dims.edge, bottom = 4.dp),
                style = heading(Dims.titleSize)
            )
        }

    /**
     * Recent searches heading with a Clear action that empties the saved searches through
     * Library.clearSearches().
     */
    @JvmField
    internal val lambda4: @Composable LazyItemScope.() -> Unit =
        {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().padding(start = Dims.edge, top = 24.dp, end = Dims.edge, bottom = 4.dp)
            ) {
                // The heading takes weight 1f, which pushes Clear to the end of the row; without
                // it both texts would sit side by side at the start.
                Text(
                    stringResource(R.string.recent_searches),
                    modifier = Modifier.weight(1f),
                    style = heading(Dims.titleSize)
                )
                // Clear is its own focusable target, separate from the heading, so it can be
                // reached by D-pad; the padding comes after tvClickable so the tap and focus area
                // include the 10/6 dp inset.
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
}
