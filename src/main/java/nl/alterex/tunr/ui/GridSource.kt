package nl.alterex.tunr.ui

/**
 * What a station grid is built from. Some sources carry arguments (a country,
 * a tag, a language), others are fixed.
 */
sealed class GridSource {
    /** A country's popular stations. */
    data class Popular(val cc: String) : GridSource()
    /** A country's trending stations. */
    data class Trending(val cc: String) : GridSource()
    /** Stations carrying a tag, optionally limited to the country [cc]. */
    data class Tag(val tag: String, val cc: String?) : GridSource()
    /**
     * Language carries a display label alongside the name, so the grid can show a title without
     * looking it up.
     */
    data class Language(val name: String, val label: String) : GridSource()
    data object Top100 : GridSource()
    /** Stations in the given [state] of the country [cc]. */
    data class Region(val cc: String, val state: String) : GridSource()
    /**
     * Favorites and Recents take no arguments; they describe stored lists rather than a remote
     * query.
     */
    data object Favorites : GridSource()
    data object Recents : GridSource()
}
