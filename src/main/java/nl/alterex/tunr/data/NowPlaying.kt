package nl.alterex.tunr.data

/** What's playing right now. [artist] may be null. */
data class NowPlaying(val artist: String?, val title: String) {

    /** Compact one-liner: "Artist — Title", or "Title" when there's no artist. */
    val line get() = if (!artist.isNullOrBlank()) "$artist — $title" else title

    companion object {
        /**
         * Parses an "Artist - Title" splitting on the **first** " - ". Surrounding whitespace
         * and quotes are trimmed; empty, "-" or single-character metadata yields null.
         */
        fun parse(raw: String?): NowPlaying? {
            // Trims twice so whitespace inside quotes, like "' Song '", is removed too.
            val cleaned = raw?.trim()?.trim('\'', '"')?.trim().orEmpty()
            if (cleaned.isEmpty() || cleaned == "-" || cleaned.length < 2) return null
            val sep = cleaned.indexOf(" - ")
            // A separator at index 0 would give an empty artist, so it requires sep > 0 and keeps
            // the whole string as title.
            return if (sep > 0) {
                val artist = cleaned.substring(0, sep).trim()
                val title = cleaned.substring(sep + 3).trim()
                // "Artist - " leaves an empty title, so the left side becomes the title and the
                // artist is dropped.
                if (title.isEmpty()) NowPlaying(null, artist) else NowPlaying(artist, title)
            } else {
                NowPlaying(null, cleaned)
            }
        }
    }
}
