package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

internal class PickCountryItem(
    private val country: Country,
    private val onPicked: () -> Unit,
) : () -> Unit {
    /**
     * Passes this cell's country and the onPicked callback to pick.
     */
    override fun invoke() {
        pick(onPicked, country)
    }
}
