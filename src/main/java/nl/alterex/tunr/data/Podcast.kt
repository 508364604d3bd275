/*
 * Holds one podcast's serializable metadata, each field defaulting to empty or zero, plus a
 * cleaned name for display.
 */
package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

@Serializable
data class Podcast(
    val id: String = "",
    val name: String = "",
    val artist: String = "",
    val artwork: String = "",
    val feedUrl: String = "",
    val genre: String = "",
    val trackCount: Int = 0,
    val releaseDate: String = ""
) {
    /**
     * Trims and collapses whitespace, so "  My   Show " becomes "My Show"; a blank name falls back
     * to "Podcast".
     */
    val displayName: String
        get() = name.trim().replace(Regex("\\s+"), " ").ifEmpty { "Podcast" }
}
