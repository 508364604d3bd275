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
 * Popular-stations row; land is the display name in the title, cc the country code used for the
 * full grid.
 */
private class PopularStationsItem(
    private val land: String,
    private val popular: LoadState<List<Station>>,
    private val cc: String,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        StationRowSection(
            stringResource(R.string.popular_in, land),
            popular,
            onSeeAll = { Nav.grid(GridSource.Popular(cc)) },
        )
    }
}
