package nl.alterex.tunr.ui.screens

// Geen inhoudstype per item; alleen de index wordt opgevraagd.
private class MusicItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The value is discarded and every genre gets a null content type; only an out-of-range
        // index can throw here.
        items[i]
        return null
    }
}
