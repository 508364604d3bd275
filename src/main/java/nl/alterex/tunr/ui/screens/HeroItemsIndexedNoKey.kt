package nl.alterex.tunr.ui.screens

class HeroItemsIndexedNoKey<T>(
    private val items: kotlin.collections.List<T>,
) : Function1<
        @ParameterName(
            name = "index",
        ) Int,
        Any?,
    > {
    override fun invoke(p1: Int): Any? {
        // Reads the item only to fail on a bad index; no key is ever returned.
        items[p1]
        return null
    }
}
