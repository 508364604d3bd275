package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

/**
 * A podcast episode. [description] is the full description and
 * [shortDescription] a short blurb; both are converted to plain text for display.
 */
@Serializable
data class Episode(
    val id: String = "",
    val podcastId: String = "",
    val podcastName: String = "",
    val podcastArtwork: String = "",
    val title: String = "",
    val description: String = "",
    val shortDescription: String = "",
    val releaseDate: String = "",
    val durationMs: Long = 0,
    val url: String = "",
    val artwork: String = "",
    val fileExtension: String = "",
) {
    /** Episode artwork with a podcast-artwork fallback. */
    val art: String get() = artwork.ifEmpty { podcastArtwork }

    /** The parent podcast reconstructed from stored fields. */
    fun podcast(): Podcast = Podcast(id = podcastId, name = podcastName, artwork = podcastArtwork)

    /** Short plain-text blurb, falling back to the full description. */
    val summary: String get() = plainText(shortDescription.ifBlank { description })

    /** Full plain-text description, falling back to the short description. */
    val fullDescription: String get() = plainText(description.ifBlank { shortDescription })

    /**
     * The episode name as displayed. Collapses whitespace and falls back to the
     * podcast name, then to "Episode", so the title is never empty.
     */
    val displayTitle: String
        get() = title.trim().replace(Regex("\\s+"), " ").ifEmpty { podcastName.ifEmpty { "Episode" } }
}
