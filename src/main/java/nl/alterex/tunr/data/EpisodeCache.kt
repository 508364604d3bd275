package nl.alterex.tunr.data

import java.util.concurrent.ConcurrentHashMap

/**
 * Globaal cache van episodes, op id. Episodes zonder id worden niet opgeslagen.
 */
object EpisodeCache {
    private val map = ConcurrentHashMap<String, Episode>()

    fun put(e: Episode) {
        // Skipping empty ids keeps every stored key non-empty; a later episode with the same id
        // replaces the earlier.
        if (e.id.isNotEmpty()) map[e.id] = e
    }

    fun putAll(list: List<Episode>) {
        for (e in list) put(e)
    }

    /**
     * A null id returns null without touching the map.
     */
    fun get(id: String?): Episode? = id?.let { map[it] }
}
