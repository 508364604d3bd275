package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

object CountryPickerScreenDefaultKey : (Country) -> Any? {
    /**
     * Returns null for every country, so items are keyed by their position.
     */
    override fun invoke(item: Country): Any? = null
}
