package nl.alterex.tunr.ui.screens

class SearchHistoryTypeLambda(private val items: List<String>) : Function1<Int, Any?> {
    // Content type is always null; the lookup still checks the index
    override fun invoke(index: Int): Any? {
        // Throws on an index outside items, matching the key lookup.
        items[index]
        return null
    }
}
