package nl.alterex.tunr.ui.screens

class SearchSuggestionTypeLambda(private val items: List<String>) : Function1<Int, Any?> {
    // Content type is always null; the lookup still checks the index
    override fun invoke(index: Int): Any? {
        // An index outside items throws here, as in the key lambda.
        items[index]
        return null
    }
}
