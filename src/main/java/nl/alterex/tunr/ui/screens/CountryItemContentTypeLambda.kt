package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country

/**
 * Adapts a per-country content type to an index lookup; the result may be null.
 */
class CountryItemContentTypeLambda(
    private val contentType: Function1<Country, Any?>,
    private val items: List<Country>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType.invoke(items[index])
    }
}
