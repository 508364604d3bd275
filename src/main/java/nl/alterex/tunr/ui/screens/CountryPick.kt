/*
 * Binds one Country to a pick callback as a no-argument function that reports it when invoked.
 */
package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

internal class CountryPick(
    private val onPick: (Country) -> Unit,
    private val country: Country,
) : () -> Unit {
    override fun invoke() {
        onPick(country)
    }
}
