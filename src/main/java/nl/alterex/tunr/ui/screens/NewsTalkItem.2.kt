package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection

/** News & talk: a station-row section through the shared [StationRowSection] component. */
private class NewsTalkItem(
    private val talk: LoadState<List<Station>>,
    private val cc: String,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The More callback is keyed on cc alone, so it is rebuilt only when the country changes
        // and then opens the talk tag grid for that country.
        StationRowSection(
            title = stringResource(R.string.genre_talk),
            state = talk,
            onSeeAll = remember(cc) { { Nav.grid(GridSource.Tag("talk", cc)) } },
        )
    }
}
