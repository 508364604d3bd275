package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.alterex.tunr.data.Station
import nl.alterex.tunr.ui.StationRow

/**
 * Renders one row from items, passing the full stations list along with it.
 */
class StationItemContent(
    private val items: List<Station>,
    private val stations: List<Station>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index must stay within items; a mismatch with the list count throws.
        val s = items[index]
        StationRow(s, stations)
    }
}
