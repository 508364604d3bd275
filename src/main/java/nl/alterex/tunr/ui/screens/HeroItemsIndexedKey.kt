package nl.alterex.tunr.ui.screens

class HeroItemsIndexedKey<T : Any>(
    private val key: (Int, T) -> Any,
    private val items: kotlin.collections.List<T>,
) : Function1<
        @ParameterName(
            name = "index",
        ) Int,
        Any,
    > {
    /**
     * Looks the item up by index so the key callback gets both index and item.
     */
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
