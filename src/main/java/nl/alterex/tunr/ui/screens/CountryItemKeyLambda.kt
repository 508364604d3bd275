package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

/**
 * Adapts a per-country key to an index lookup; an out-of-range index throws.
 */
class CountryItemKeyLambda(
    private val key: Function1<Country, Any>,
    private val items: List<Country>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return this.key.invoke(items[index])
    }
}
