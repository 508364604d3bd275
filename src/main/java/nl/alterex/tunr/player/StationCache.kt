package nl.alterex.tunr.player

import java.util.concurrent.ConcurrentHashMap

import nl.alterex.tunr.data.Station

/**
 * Every station object the app has seen, by uuid, so a bare media id can be
 * resolved back to its full station.
 */
object StationCache {
    private val map = ConcurrentHashMap<String, Station>()

    fun put(s: Station) {
        // Stations with an empty uuid are skipped, since they could never be looked up by media
        // id.
        if (s.uuid.isNotEmpty()) map[s.uuid] = s
    }

    fun putAll(list: List<Station>) = list.forEach(::put)

    /**
     * A null uuid returns null without touching the map.
     */
    fun get(uuid: String?): Station? = uuid?.let(map::get)
}
