package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource

import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection

// Nieuwssectie; "meer" opent het raster met de tag "news".
private class NewsTalkItem(
    private val news: LoadState<List<Station>>,
    private val cc: String,
    private val first: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // The "more" handler is remembered on cc alone, so it is rebuilt only when the country
        // code changes. The section receives the first-item focus requester.
        StationRowSection(
            stringResource(R.string.genre_news), news,
            onSeeAll = remember(cc) { { Nav.grid(GridSource.Tag("news", cc)) } },
            requesterFirst = first,
        )
    }
}
