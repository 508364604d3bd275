package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

class CountryGridKeyLambda(
    private val key: (Country) -> Any?,
    private val items: List<Country>,
) : (Int) -> Any? {
    /**
     * Maps a grid index to the caller's key for that country; the index must be within the bounds
     * of items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
