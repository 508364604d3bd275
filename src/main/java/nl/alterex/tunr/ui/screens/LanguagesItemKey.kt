package nl.alterex.tunr.ui.screens

// Sleutel per index voor de talenlijst.
private class LanguagesItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Both index and item go to the key lambda; an index past the list end throws before it runs.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
