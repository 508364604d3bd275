package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

class CountryPickerScreenContentTypeLambda(
    private val contentType: (Country) -> Any?,
    private val items: List<Country>,
) : (Int) -> Any? {
    /**
     * Returns the content type of the country at index i, read from items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
