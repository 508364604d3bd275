package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

/** Where an episode was left, with a snapshot of the episode for "Continue Listening". */
@Serializable
data class EpisodeProgress(
    val episodeId: String,
    val positionMs: Long = 0,
    val durationMs: Long = 0,
    val completed: Boolean = false,
    val updatedAt: Long = 0,
    val episode: Episode? = null,
) {
    /**
     * The same as [completed]. A finished episode is never [inProgress], whatever its position.
     * Example: 30 000 of 60 000 ms gives a fraction of 0.5.
     */
    val finished: Boolean get() = completed

    /** Started and not finished. */
    val inProgress: Boolean get() = !completed && positionMs > 0

    /** The part played, 0..1; 0 without a known duration. */
    val fraction: Float get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
