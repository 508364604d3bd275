package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Station

/**
 * Resolves the caller's key from an index, so keys follow items order.
 */
class StationItemKey(
    private val key: (Int, Station) -> Any,
    private val items: List<Station>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
