package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection

/**
 * Trending row for the country cc; see all opens the trending grid for that same code.
 */
private class TrendingStationsItem(
    private val trending: LoadState<List<Station>>,
    private val cc: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        StationRowSection(
            stringResource(R.string.trending),
            trending,
            onSeeAll = { Nav.grid(GridSource.Trending(cc)) },
        )
    }
}
