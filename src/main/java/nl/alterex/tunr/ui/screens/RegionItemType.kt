package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.RegionState

private class RegionItemType(
    private val items: List<RegionState>,
) : (Int) -> Any? {
    /**
     * Every region row reports a null content type, so all rows share one type; the items lookup
     * still throws on a bad index.
     */
    override fun invoke(index: Int): Any? = items[index].let { null }
}
