package nl.alterex.tunr.data

import android.content.Context
import java.io.File
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import okhttp3.Request

/**
 * Per-country lookup tables that map a station to its icon URL, grouped by the station's
 * country code.
 *
 *  - [cached] answers what we already know and never touches the network
 *  - [ensure] downloads a country's table the first time it is needed, caches it on disk for six
 *    hours, and backs off 10 minutes when loading fails, so a dead network costs one attempt
 */
object IconMap {
    private var dir: File? = null
    private const val BASE = "https://tunr.online/assets/data/icons/"
    private const val TTL = 6 * 3_600_000L
    private const val RETRY = 10 * 60_000L

    // Per country: "u" maps a station uuid to an icon URL, "n" maps a normalized name to one.
    private val tables = ConcurrentHashMap<String, Map<String, Map<String, String>>>()
    private val retryAfter = ConcurrentHashMap<String, Long>()
    private val loading = ConcurrentHashMap<String, Deferred<Unit>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _version = MutableStateFlow(0)
    val version: StateFlow<Int> = _version.asStateFlow()

    private val tableSerializer: KSerializer<Map<String, Map<String, String>>> = MapSerializer(
        String.serializer(),
        MapSerializer(String.serializer(), String.serializer()),
    )

    fun init(context: Context) {
        // Without init, dir stays null and load skips the disk cache entirely.
        val d = File(context.cacheDir, "icons2").also { it.mkdirs() }
        dir = d
    }

    /** Lowercased letters and digits with accents stripped. */
    fun key(name: String): String {
        // NFKD splits accented letters into base plus combining mark so the marks can be dropped,
        // e.g. "Radio Café 1" becomes "radiocafe1".
        val lower = Normalizer.normalize(name, Normalizer.Form.NFKD)
            .filterNot { Character.getType(it) == Character.NON_SPACING_MARK.toInt() }
            .lowercase()
        return buildString {
            var i = 0
            while (i < lower.length) {
                val cp = lower.codePointAt(i)
                if (Character.isLetter(cp) || Character.getType(cp) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                    appendCodePoint(cp)
                }
                i += Character.charCount(cp)
            }
        }
    }

    fun file(s: Station): String {
        val cc = s.countryCode.trim().uppercase()
        // Codes that are not two ASCII letters after trimming, including blank ones, share the
        // "_world" table, e.g. " nl " gives "NL" but "N1" gives "_world".
        return if (cc.length == 2 && cc.all { it in 'A'..'Z' }) cc else "_world"
    }

    /**
     * Returns the icon URL known for this station. Safe to call before the station's table has
     * been fetched: it simply returns null until [ensure] has run.
     */
    fun cached(s: Station): String? {
        val t = tables[file(s)] ?: return null
        // The uuid entry wins over the name entry; only https URLs are returned, anything else
        // reads as no icon.
        return (t["u"]?.get(s.uuid) ?: t["n"]?.get(key(s.name)))?.takeIf { it.startsWith("https://") }
    }

    /**
     * True when the station's table is loaded and has no entry for it, or when loading that table
     * is still backing off after a failure.
     */
    fun knownAbsent(s: Station): Boolean {
        val f = file(s)
        if (tables.containsKey(f)) return cached(s) == null
        // A country never attempted has no deadline, so it counts as not absent.
        val cooling = (retryAfter[f] ?: 0L) > System.currentTimeMillis()
        return cooling
    }

    fun prefetch(s: Station) {
        val f = file(s)
        if (ready(f)) return
        scope.launch { ensure(f) }
    }

    /** Fetches the table for every country this list touches. */
    suspend fun ensureFor(stations: List<Station>) {
        for (f in stations.map { file(it) }.distinct()) ensure(f)
    }

    fun isReady(s: Station): Boolean = ready(file(s))

    private fun ready(f: String): Boolean = tables.containsKey(f) || (retryAfter[f] ?: 0L) > System.currentTimeMillis()

    suspend fun ensure(f: String) {
        if (ready(f)) return
        // One in-flight load per country: concurrent callers share the same Deferred, and the
        // finally removes it so a later call after a failure or expiry can start fresh.
        loading.computeIfAbsent(f) {
            scope.async {
                try {
                    runCatching { load(f) }.getOrNull()?.let { tables[f] = it }
                        ?: run { retryAfter[f] = System.currentTimeMillis() + RETRY }
                    // Bumped on success and failure alike so observers re-query cached() and
                    // knownAbsent().
                    _version.value += 1
                } finally {
                    loading.remove(f)
                }
            }
        }.await()
    }

    private fun decode(body: String): Map<String, Map<String, String>>? = runCatching {
        Http.json.decodeFromString(tableSerializer, body)
    }.getOrNull()

    /**
     * Disk cache first, then the network. A missing country (404) becomes an empty table rather
     * than an error; when the network fails, a stale disk copy is used if there is one.
     */
    private fun load(f: String): Map<String, Map<String, String>>? {
        val local = dir?.let { File(it, "$f.json") }
        var stale: Map<String, Map<String, String>>? = null
        local?.let { file ->
            if (file.exists()) runCatching { decode(file.readText()) }.getOrNull()?.let {
                // A fresh disk copy returns without any request; an expired one is kept as the
                // fallback for a failed fetch.
                if (System.currentTimeMillis() - file.lastModified() < TTL) return it
                stale = it
            }
        }

        val request = Request.Builder()
            .url(BASE + f + ".json")
            .header("Accept", "application/json")
            .build()
        val response = runCatching {
            Http.client.newCall(request).execute().use { r ->
                r.code to (if (r.isSuccessful) r.body?.string() else null)
            }
        }.getOrNull() ?: return stale

        val (code, body) = response
        // Non-2xx bodies are already null from the call above; a body that fails to decode counts
        // the same as no body.
        val table = body?.takeIf { code in 200..299 }?.let { decode(it) }
        // Only a freshly decoded table is written back, which also resets lastModified and so
        // restarts the six-hour TTL.
        if (table != null) runCatching { local?.writeText(body.orEmpty()) }
        return table ?: when (code) {
            // A 404 yields an empty table, which is cached in memory so the country is treated as
            // loaded with no icons.
            404 -> emptyMap()
            else -> stale
        }
    }
}
