package nl.alterex.tunr.player

/**
 * Keys for the [androidx.media3.common.MediaMetadata.extras] bundle on a
 * [androidx.media3.common.MediaItem].
 */
object Extras {
    /**
     * Now-playing artist and title strings for the current item; keys are namespaced with "tunr."
     * so they never collide with other extras in the same bundle.
     */
    const val NP_ARTIST = "tunr.np_artist"
    const val NP_TITLE = "tunr.np_title"

    /** Optional now-playing art URL. */
    const val NP_ART = "tunr.np_art"

    /** The station's own URL, kept when it differs from its stream URL. */
    const val ALT_URL = "tunr.alt_url"

    /** The station's favicon. */
    const val STATION_ART = "tunr.station_art"

    /** The station's genres line. */
    const val GENRES = "tunr.genres"

    /** Episode length in ms. */
    const val DURATION_MS = "tunr.duration_ms"

    /** Id of the podcast an episode belongs to. */
    const val PODCAST_ID = "tunr.podcast_id"
}
