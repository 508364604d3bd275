package nl.alterex.tunr.ui.screens

/**
 * Key function that always returns null, whatever item it gets.
 */
object CountryItemDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? {
        return null
    }
}
