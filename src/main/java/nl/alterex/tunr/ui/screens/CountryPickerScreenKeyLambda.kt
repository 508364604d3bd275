package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

class CountryPickerScreenKeyLambda(
    private val key: (Country) -> Any?,
    private val items: List<Country>,
) : (Int) -> Any? {
    /**
     * Looks up the key for the country at index i; the index must be within items.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
