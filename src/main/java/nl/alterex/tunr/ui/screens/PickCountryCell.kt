package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

internal class PickCountryCell(
    private val country: Country,
    private val onPicked: () -> Unit,
) : () -> Unit {
    /**
     * Does the same as PickCountryItem: passes the country and callback to pick.
     */
    override fun invoke() {
        pick(onPicked, country)
    }
}
