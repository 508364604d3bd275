package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Podcast
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.PodcastRowSection
import nl.alterex.tunr.ui.Route

/**
 * Popular podcasts row; see all goes to the podcasts home, not a country grid, so land only labels
 * the title.
 */
private class PopularPodcastsItem(
    private val land: String,
    private val topPodcasts: LoadState<List<Podcast>>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        PodcastRowSection(
            stringResource(R.string.popular_podcasts_in, land),
            topPodcasts,
            onAction = { Nav.push(Route.PodcastsHome) },
            highlighted = true,
        )
    }
}
