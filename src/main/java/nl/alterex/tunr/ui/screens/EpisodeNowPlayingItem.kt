package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.alterex.tunr.data.Episode

/**
 * Renders the now-playing card for an episode; the caller must only emit this item while an
 * episode is set.
 */
private class EpisodeNowPlayingItem(private val currentEpisode: State<Episode?>) :
    @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Throws if the episode is cleared before this recomposes, so the item has to leave the
        // list first.
        TvEpisodeNowPlayingCard(currentEpisode.value!!)
    }
}
