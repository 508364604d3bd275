/*
 * Fetches station, country, region and language lists from the Radio Browser web API and caches
 * each response body in memory and on disk. A public query method builds query parameters, often
 * via base, then goes through list or decodeList into cached, which tries memory, then disk, then
 * fetch. fetch picks a host from a shuffled server list, discovered once under serverLock, and
 * moves to the next host after each failure. When a request fails, cached returns whatever older
 * copy it still holds, so callers only see an error when no copy exists at all. init must run
 * first for the disk layer to be used; without it only the memory cache works.
 */
package nl.alterex.tunr.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.text.Collator
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/** Radio Browser API-client met serverrotatie + cache (geheugen + schijf). */
object RadioBrowser {
    /**
     * Default page size for station searches when a caller passes no limit.
     */
    private const val PAGE = 60

    /** TTL's voor verschillende cache-categorieën. */
    const val TTL_LIST = 30 * 60_000L
    /**
     * 5 minutes, used for free-text searches and lookups by UUID; TTL_LIST is 30 minutes.
     */
    const val TTL_SHORT = 5 * 60_000L
    /**
     * 7 days (604,800,000 ms), for country, region and language lists.
     */
    const val TTL_COUNTRIES = 7 * 24 * 3600_000L

    private const val DISCOVERY = "https://all.api.radio-browser.info/json/servers"
    /**
     * Used only when discovery fails or returns no usable names.
     */
    private val FALLBACK = listOf("de1.api.radio-browser.info", "de2.api.radio-browser.info", "fi1.api.radio-browser.info")

    private val serverLock = Mutex()
    /**
     * Filled once by serverList and then kept for the life of the process. current is the index of
     * the host to try next and wraps with modulo.
     */
    private var servers = listOf<String>()
    private var current = 0
    private var cacheDir: File? = null

    /**
     * Key is the SHA-1 hex of path plus params. The value pairs the time the body was stored with
     * the raw JSON body.
     */
    private val memory = ConcurrentHashMap<String, Pair<Long, String>>()

    /**
     * Until this runs, cacheDir is null, so the disk steps are skipped and only memory caching
     * happens.
     */
    fun init(context: Context) {
        cacheDir = File(context.cacheDir, "radiobrowser").apply { mkdirs() }
    }

    /**
     * The mutex ensures only one coroutine runs discovery; others wait and then reuse the filled
     * list.
     */
    private suspend fun serverList(): List<String> = serverLock.withLock {
        if (servers.isEmpty()) {
            // Names are trimmed, blank ones dropped and duplicates removed. Any failure, or an
            // empty result, falls back to FALLBACK, and the list is shuffled so load spreads
            // across hosts.
            servers = runCatching {
                val body = Http.getString(DISCOVERY.toHttpUrl())
                Http.json.decodeFromString<List<ServerInfo>>(body).map { it.name.trim() }.filter { it.isNotEmpty() }.distinct()
            }.getOrDefault(emptyList()).ifEmpty { FALLBACK }.shuffled()
            current = 0
        }
        servers
    }

    /**
     * Runs on the IO dispatcher and ignores the cache; callers that want caching go through
     * cached.
     */
    private suspend fun fetch(path: String, params: List<Pair<String, String>>): String = withContext(Dispatchers.IO) {
        val list = serverList()
        var lastError: Exception = IOException("Geen server")
        // Tries at most three hosts: a list of 2 gives 2 attempts, a list of 5 gives 3.
        repeat(minOf(3, list.size.coerceAtLeast(1))) {
            val host = list[current % list.size]
            try {
                val url = HttpUrl.Builder().scheme("https").host(host).apply {
                    // Path segments are added one by one, so "json/states/NL" becomes three
                    // encoded segments.
                    path.trim('/').split('/').filter { it.isNotEmpty() }.forEach { addPathSegment(it) }
                    params.forEach { (k, v) -> addQueryParameter(k, v) }
                }.build()
                return@withContext Http.getString(url)
            } catch (e: Exception) {
                lastError = e
                // Moving current forward makes the next attempt, and later calls, start at the
                // following host instead of the one that just failed.
                current = (current + 1) % list.size
            }
        }
        // Only reached when every attempt failed; the exception from the last host is rethrown.
        throw lastError
    }

    private fun cacheKey(path: String, params: List<Pair<String, String>>): String {
        // Parameter order matters: the same pairs in another order give a different key. For
        // example, ("hidebroken","true"),("order","name") on json/countries hashes
        // "json/countries?hidebroken=true&order=name".
        val raw = "$path?${params.joinToString("&") { "${it.first}=${it.second}" }}"
        val digest = MessageDigest.getInstance("SHA-1").digest(raw.toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun writeDisk(key: String, body: String) {
        // Write errors are ignored, so a failed disk write only loses the cached copy.
        runCatching { cacheDir?.let { File(it, "$key.json").writeText(body) } }
    }

    private fun readDisk(key: String, now: Long, ttl: Long): String? {
        val dir = cacheDir ?: return null
        val f = File(dir, "$key.json")
        // Freshness comes from the file's modification time, which writeDisk resets on each
        // successful fetch.
        if (!f.exists() || now - f.lastModified() >= ttl) return null
        return runCatching { f.readText() }.getOrNull()
    }

    /**
     * Ignores the TTL on purpose; it is used only as a fallback after a failed fetch.
     */
    private fun readStale(key: String): String? {
        val dir = cacheDir ?: return null
        val f = File(dir, "$key.json")
        if (!f.exists()) return null
        return runCatching { f.readText() }.getOrNull()
    }

    /** Haalt een API-resultaat op met geheugen/schijf-cache; valt terug op verouderde cache bij fouten. */
    private suspend fun cached(path: String, params: List<Pair<String, String>>, ttlMs: Long, forceFresh: Boolean = false): String {
        val key = cacheKey(path, params)
        val now = System.currentTimeMillis()
        // forceFresh skips both cache reads but still stores the new result.
        if (!forceFresh) {
            memory[key]?.let { (ts, body) -> if (now - ts < ttlMs) return body }
            withContext(Dispatchers.IO) { readDisk(key, now, ttlMs) }?.let {
                // The memory timestamp becomes now, not the file's age, so this entry then lasts a
                // full TTL in memory.
                memory[key] = now to it
                return it
            }
        }
        return try {
            val body = fetch(path, params)
            memory[key] = now to body
            withContext(Dispatchers.IO) { writeDisk(key, body) }
            body
        } catch (e: Exception) {
            // On failure, returns the memory copy of any age, then the disk copy of any age. Only
            // when neither exists does the original error reach the caller.
            memory[key]?.second ?: withContext(Dispatchers.IO) { readStale(key) } ?: throw e
        }
    }

    /** Decodeert een stations-lijst. */
    private suspend fun list(path: String, params: List<Pair<String, String>>, ttlMs: Long, forceFresh: Boolean = false): List<Station> =
        cleaned(decodeList(path, params, ttlMs, Station.serializer(), forceFresh))

    /** Decodeert een willekeurige lijst van [T] — voor regio's/talen, countries, enz. */
    private suspend fun <T> decodeList(path: String, params: List<Pair<String, String>>, ttlMs: Long, serializer: KSerializer<T>, forceFresh: Boolean = false): List<T> {
        // JSON decoding runs on the Default dispatcher to keep it off the IO pool.
        val body = cached(path, params, ttlMs, forceFresh)
        return withContext(Dispatchers.Default) { Http.json.decodeFromString(ListSerializer(serializer), body) }
    }

    /**
     * Sorts descending by the chosen field and excludes stations the API marks as broken.
     */
    private fun base(order: String = "clickcount", limit: Int = PAGE, offset: Int = 0) = listOf(
        "hidebroken" to "true", "order" to order, "reverse" to "true", "limit" to "$limit", "offset" to "$offset",
    )

    /** Wist geheugen- en schijf-cache. */
    fun clearCache() {
        memory.clear()
        // Deletes every file in the cache directory, including ones not written by writeDisk.
        cacheDir?.listFiles()?.forEach { it.delete() }
    }

    suspend fun countries(): List<Country> {
        val params = listOf("hidebroken" to "true", "order" to "name")
        val raw = decodeList<Country>("json/countries", params, TTL_COUNTRIES, Country.serializer())
        // Keeps countries with at least one station and a code of exactly two characters after
        // trimming.
        val usable = raw.filter { it.stationCount >= 1 && it.code.trim().length == 2 }
        val seen = HashSet<String>()
        // HashSet.add returns false for a repeat, so only the first country per upper-cased code
        // survives. For example, "nl" after "NL" is dropped.
        val withUniqueCodes = usable.filter { seen.add(it.code.uppercase()) }
        val collator = Collator.getInstance()
        // The Collator uses the default locale, so the order follows the user's language rather
        // than raw code points.
        return withUniqueCodes.sortedWith { a, b -> collator.compare(a.localizedName, b.localizedName) }
    }

    suspend fun popular(countryCode: String, limit: Int = PAGE, forceFresh: Boolean = false) =
        list("json/stations/search", listOf("countrycode" to countryCode) + base("clickcount", limit), TTL_LIST, forceFresh)

    suspend fun trending(countryCode: String, limit: Int = PAGE, forceFresh: Boolean = false) =
        list("json/stations/search", listOf("countrycode" to countryCode) + base("clicktrend", limit), TTL_LIST, forceFresh)

    suspend fun byTag(tag: String, countryCode: String?, limit: Int = PAGE) =
        list("json/stations/search", listOfNotNull(countryCode?.let { "countrycode" to it }) + listOf("tag" to tag, "tagExact" to "true") + base("clickcount", limit), TTL_LIST)

    suspend fun search(query: String, countryCode: String?, limit: Int = PAGE) =
        list("json/stations/search", listOfNotNull(countryCode?.let { "countrycode" to it }) + listOf("name" to query.trim()) + base("clickcount", limit), TTL_SHORT)

    suspend fun byUuids(uuids: List<String>): List<Station> {
        if (uuids.isEmpty()) return emptyList()
        // The UUIDs are requested in batches of 50: 120 UUIDs give batches of 50, 50 and 20, so
        // three cached requests. Duplicates are then removed by uuid.
        return uuids.chunked(50)
            .flatMap { chunk ->
                val params = listOf("uuids" to chunk.joinToString(","))
                decodeList<Station>("json/stations/byuuid", params, TTL_SHORT, Station.serializer())
            }
            .let { rows -> rows.distinctBy { it.uuid } }
    }

    suspend fun click(uuid: String) {
        if (uuid.isEmpty()) return
        // Any failure is swallowed, and the response body is discarded.
        runCatching { fetch("json/url/$uuid", emptyList()) }
    }

    suspend fun states(country: String): List<RegionState> {
        val params = listOf("hidebroken" to "true", "order" to "stationcount", "reverse" to "true")
        val rows = decodeList<RegionState>("json/states/$country", params, TTL_COUNTRIES, RegionState.serializer())
        // Blank names and empty regions are dropped, and names that differ only in case or
        // surrounding spaces are merged, keeping the first, which has the most stations.
        return rows.filter { it.name.isNotBlank() && it.stationCount > 0 }
            .distinctBy { it.name.trim().lowercase() }
    }

    suspend fun byState(countryCode: String, state: String, limit: Int = 100) =
        list("json/stations/search", listOf("countrycode" to countryCode, "state" to state, "stateExact" to "true") + base("clickcount", limit), TTL_LIST)

    suspend fun languages(): List<LanguageInfo> {
        val params = listOf("hidebroken" to "true", "order" to "stationcount", "reverse" to "true", "limit" to "60")
        return decodeList<LanguageInfo>("json/languages", params, TTL_COUNTRIES, LanguageInfo.serializer())
            .filter { it.name.isNotBlank() && it.stationCount > 0 }
    }

    suspend fun byLanguage(language: String, limit: Int = PAGE) =
        list("json/stations/search", listOf("language" to language, "languageExact" to "true") + base("clickcount", limit), TTL_LIST)

    /** Top 100 wereldwijd op populariteit (clickcount). */
    suspend fun top100(): List<Station> =
        list("json/stations/search", base("clickcount", 100), TTL_LIST)

    /**
     * Locatie-bewuste stations.
     * cc != null → landgenoten, 500 stations.
     * cc == null → landonafhankelijke modus: 1500 stations.
     */
    suspend fun geoStations(cc: String?): List<Station> {
        // Without a country the request covers all countries, so it asks for three times as many
        // stations.
        val limit = if (cc == null) 1500 else 500
        val list = list("json/stations/search", listOfNotNull(cc?.let { "countrycode" to it }) + listOf("has_geo_info" to "true") + base("clickcount", limit), TTL_LIST)
        return list.filter { it.hasGeo }
    }

    /**
     * Stations dichtbij een geografisch punt op basis van afstand.
     * Stuurt coördinaten en straal mee aan de API.
     */
    suspend fun nearStations(lat: Double, lon: Double, distanceMeters: Int): List<Station> {
        // Locale.US forces a dot decimal separator, so 52.1 is always sent as "52.100000" whatever
        // the device locale.
        val params = listOf(
            "geo_lat" to String.format(Locale.US, "%.6f", lat),
            "geo_long" to String.format(Locale.US, "%.6f", lon),
            "geo_distance" to distanceMeters.toString(),
            "has_geo_info" to "true",
        ) + base("clickcount", limit = 300)
        return list("json/stations/search", params, TTL_LIST).filter { it.hasGeo }
    }

    suspend fun randomStation(): Station? {
        // Calls fetch directly, bypassing cached, so every call gets a new random set of 20.
        val body = fetch("json/stations/search", listOf("has_geo_info" to "true", "hidebroken" to "true", "order" to "random", "limit" to "20"))
        val list = withContext(Dispatchers.Default) { Http.json.decodeFromString<List<Station>>(body) }
        // Of the random set, returns the one with the most clicks among those that have geo info
        // and lastCheckOk == 1; returns null if none qualify.
        return cleaned(list).filter { it.hasGeo && it.lastCheckOk == 1 }.maxByOrNull { it.clickCount }
    }

    suspend fun topGenres(countryCode: String, count: Int = 2): List<String> {
        val stations = list("json/stations/search", listOf("countrycode" to countryCode) + base("clickcount", 500), 24 * 3600_000L)
        val popularity = HashMap<String, Int>()
        // Each tag counts at most once per station because of distinct, so the count is the number
        // of stations carrying that genre.
        stations.forEach { st ->
            st.tags.split(',').map { it.trim().lowercase() }.distinct().forEach { tag ->
                if (tag in GENRE_TAGS) popularity[tag] = (popularity[tag] ?: 0) + 1
            }
        }
        val ranked = popularity.entries.sortedByDescending { it.value }.map { it.key }
        // The defaults pad the ranked list: no matching genres gives ["pop","news"] for count 2,
        // and ranked ["rock"] gives ["rock","pop"].
        return (ranked + listOf("pop", "news")).distinct().take(count)
    }
}
