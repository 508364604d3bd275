package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

class CountryGridContentTypeLambda(
    private val contentType: (Country) -> Any?,
    private val items: List<Country>,
) : (Int) -> Any? {
    /**
     * Maps a grid index to the content type of the country at that index, letting items of the
     * same type reuse compositions.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
