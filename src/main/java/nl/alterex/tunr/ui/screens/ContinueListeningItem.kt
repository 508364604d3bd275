package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import kotlin.collections.take
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection

private class ContinueListeningItem(private val recents: State<List<Station>>) :
    @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
    ) {
        // Continue-listening row built from the recent stations, capped at fifteen entries.
        StationRowSection(
            stringResource(R.string.continue_listening),
            null,
            stations = recents.value.take(15),
            onSeeAll = { Nav.grid(GridSource.Recents) },
        )
    }
}
