package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.LoadState
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection

private class LocalStationsItem(
    private val local: LoadState<List<Station>>,
    private val cc: String,
    private val region: State<String?>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Without a chosen region the row is replaced by a prompt to pick one.
        if (region.value == null) {
            PickRegionCard()
        } else {
            StationRowSection(
                stringResource(R.string.local_in, region.value!!),
                local,
                onSeeAll = { Nav.grid(GridSource.Region(cc, region.value!!)) },
            )
        }
    }
}
