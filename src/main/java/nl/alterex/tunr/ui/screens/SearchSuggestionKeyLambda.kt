package nl.alterex.tunr.ui.screens

/**
 * Same key scheme as SearchHistoryKeyLambda, applied to suggestions.
 */
class SearchSuggestionKeyLambda(private val key: (index: Int, item: String) -> Any?, private val items: List<String>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(index, items[index])
}
