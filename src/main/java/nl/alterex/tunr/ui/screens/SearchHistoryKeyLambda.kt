package nl.alterex.tunr.ui.screens

/**
 * Builds the item key from the index and its string; an index outside items throws.
 */
class SearchHistoryKeyLambda(private val key: (index: Int, item: String) -> Any?, private val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
