package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

/**
 * Default key that returns null for every country, so each item is keyed by its position in the
 * list.
 */
object CountryGridDefaultKey : (Country) -> Any? {
    override fun invoke(item: Country): Any? = null
}
