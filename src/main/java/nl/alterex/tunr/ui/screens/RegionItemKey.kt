package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.RegionState

private class RegionItemKey(
    private val key: (Int, RegionState) -> Any,
    private val items: List<RegionState>,
) : (Int) -> Any {
    /**
     * The index must be within items; the caller's key function receives both the position and the
     * region.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
