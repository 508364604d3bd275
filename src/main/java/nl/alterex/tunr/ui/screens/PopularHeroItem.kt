package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.Device
import nl.alterex.tunr.data.Episode
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.ErrorRetry
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Skeleton

/**
 * Top item of the home list: shows up to six popular stations as a hero, or an error with retry,
 * or a skeleton while loading.
 */
private class PopularHeroItem(
    private val popular: LoadState<List<Station>>,
    private val firstFocus: FocusRequester,
    private val trending: LoadState<List<Station>>,
    private val current: State<Station?>,
    private val currentEpisode: State<Episode?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Six is a cap, not a minimum; a list of two stations still shows a two-station hero.
        val heroStations = popular.value?.take(6)
        when {
            // An empty loaded list falls through to the failure or skeleton branch rather than
            // drawing an empty hero.
            heroStations != null && heroStations.isNotEmpty() ->
                Hero(
                    heroStations,
                    popular.value!!,
                    // On TV the hero only takes the first focus when nothing is playing
                    focus =
                        if (current.value == null && currentEpisode.value == null || !Device.isTV()) {
                            firstFocus
                        } else {
                            null
                        },
                )
            // Retry reloads trending too, since the same failure likely hit both lists.
            popular.failed ->
                ErrorRetry(focusRequester = firstFocus, onRetry = {
                    popular.retry()
                    trending.retry()
                })
            else ->
                Skeleton(
                    Modifier
                        .padding(horizontal = Dims.edge)
                        .fillMaxWidth()
                        .height(if (Device.isTV()) 260.dp else 210.dp),
                    Dims.cardRadius,
                )
        }
    }
}
