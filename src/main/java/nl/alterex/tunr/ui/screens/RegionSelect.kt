package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.RegionState
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav

// Remembers the chosen region and opens its station grid.
internal class RegionSelect(
    private val region: RegionState,
    private val cc: String,
) : () -> Unit {
    override fun invoke() {
        // The region is stored before navigating, so the grid and the selected row both see the
        // new local region.
        Library.setLocalRegion(region.name)
        Nav.grid(GridSource.Region(cc, region.name))
    }
}
