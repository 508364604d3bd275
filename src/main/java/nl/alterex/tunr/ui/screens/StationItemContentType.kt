package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Station

class StationItemContentType(
    private val items: List<Station>,
) : (Int) -> Any? {
    /**
     * Always returns null, so every row shares one default content type.
     */
    override fun invoke(index: Int): Any? {
        // The item is looked up, but no content type is assigned
        items[index]
        return null
    }
}
