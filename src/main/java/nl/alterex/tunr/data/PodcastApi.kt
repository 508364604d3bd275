package nl.alterex.tunr.data

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Null when [o] isn't an object or the value under the key isn't an object.
 */
fun obj(o: JsonElement?, key: String): JsonObject? = (o as? JsonObject)?.get(key) as? JsonObject
fun arr(o: JsonElement?, key: String): JsonArray? = (o as? JsonObject)?.get(key) as? JsonArray

// Blank values and the literal text "null" count as missing.
fun str(o: JsonElement?, key: String): String? {
    // Returns null when [o] is not an object, the key is absent, or the value is an
    // object or array.
    val raw = (o as? JsonObject)?.get(key) as? JsonPrimitive ?: return null
    return raw.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
}

/**
 * iTunes / Apple Top Podcasts client. Responses are cached in memory and, once [init] has set the
 * cache directory, on disk with a per-call TTL; when the network fails, a cached body is served even
 * if it has expired. `force = true` bypasses the TTL.
 */
object PodcastApi {

    /**
     * 6 × 3,600,000 = 21,600,000 ms.
     */
    const val TTL_CHARTS = 6 * 3_600_000L      // 6 h
    /**
     * 30 × 60,000 = 1,800,000 ms.
     */
    const val TTL_EPISODES = 30 * 60_000L      // 30 min
    /**
     * 10 × 60,000 = 600,000 ms (10 min).
     */
    const val TTL_SEARCH = 10 * 60_000L

    private var cacheDir: File? = null
    // key -> (storedAtMillis, responseBody)
    private val memory = ConcurrentHashMap<String, Pair<Long, String>>()
    // feedUrl -> description (null reply cached as "" so failures aren't re-fetched)
    private val descriptions = ConcurrentHashMap<String, String>()

    fun init(context: Context) {
        // Only the first call sets the directory; before init, caching is memory-only.
        if (cacheDir == null) cacheDir = File(context.cacheDir, "podcasts").apply { mkdirs() }
    }

    private fun key(url: okhttp3.HttpUrl): String =
        MessageDigest.getInstance("SHA-1").digest(url.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * GET [url] as text through the memory + disk cache. Fresh entries (< [ttl]) return without any
     * network call; on a miss the request goes out and the result is stored. When the network fails,
     * the cached body (memory first, then disk, ignoring TTL) is returned; with nothing cached, the
     * exception propagates to the caller.
     */
    private suspend fun cached(url: okhttp3.HttpUrl, ttl: Long, force: Boolean = false): String =
        withContext(Dispatchers.IO) {
            // The key is the hex SHA-1 of the full URL including query, 40 characters, so it is
            // also a valid file name; any change in parameters gives a separate entry.
            val k = key(url)
            val now = System.currentTimeMillis()
            val disk = cacheDir?.let { File(it, "$k.json") }
            if (!force) {
                // Memory is checked first; a stale memory entry still falls through to disk, whose
                // freshness is judged by the file's lastModified.
                memory[k]?.let { (at, body) -> if (now - at < ttl) return@withContext body }
                // A disk hit is copied to memory stamped with now, so it stays fresh in memory for
                // a full ttl even if the file was near expiry. An unreadable file counts as a
                // miss.
                disk?.takeIf { it.exists() && now - it.lastModified() < ttl }
                    ?.let { runCatching { it.readText() }.getOrNull() }
                    ?.let { body -> memory[k] = now to body; return@withContext body }
            }
            // Reached on force, on a miss, or when both entries are stale. A failed disk write is
            // ignored; the body is still returned and kept in memory.
            try {
                val body = Http.getString(url)
                memory[k] = now to body
                disk?.let { runCatching { it.writeText(body) } }
                body
            } catch (e: Exception) {
                // network failed: serve memory or disk ignoring TTL
                memory[k]?.second
                    ?: disk?.takeIf { it.exists() }?.let { runCatching { it.readText() }.getOrNull() }
                    ?: throw e
            }
        }

    private fun parse(body: String) = Http.json.parseToJsonElement(body)

    /** Wipe the memory and disk caches. */
    fun clearCache() {
        memory.clear()
        // Only files directly in the cache directory are removed; subdirectories are not emptied.
        cacheDir?.listFiles()?.forEach { it.delete() }
    }

    /** Top 50 podcasts for a country (ISO code, e.g. "us"), via the Apple marketing-tools RSS. */
    suspend fun topPodcasts(cc: String, force: Boolean = false): List<Podcast> {
        // A blank code becomes "us", e.g. " GB " becomes "gb".
        val country = cc.trim().lowercase().ifEmpty { "us" }
        // Non-US charts fall back to the US chart when they fail or come back empty.
        if (country == "us") return chart(country, force)
        // A thrown error or an empty list from the country chart both fall back to the US chart;
        // errors from the US fetch itself propagate.
        return runCatching { chart(country, force) }.getOrDefault(emptyList()).ifEmpty { chart("us", force) }
    }

    private suspend fun chart(country: String, force: Boolean): List<Podcast> {
        val url = "https://rss.applemarketingtools.com/api/v2/$country/podcasts/top/50/podcasts.json"
            .toHttpUrl()
        val body = cached(url, TTL_CHARTS, force)
        return withContext(Dispatchers.Default) {
            obj(parse(body), "feed")?.let { feed ->
                arr(feed, "results")?.mapNotNull { e ->
                    val o = e as? JsonObject ?: return@mapNotNull null
                    val id = str(o, "id") ?: return@mapNotNull null
                    // The first genre name other than the umbrella "Podcasts" is used; none leaves
                    // "".
                    val genre = arr(o, "genres")?.firstNotNullOfOrNull { g ->
                        (g as? JsonObject)?.let { str(it, "name") }?.takeIf { !it.equals("Podcasts", ignoreCase = true) }
                    }.orEmpty()
                    Podcast(
                        id = id,
                        name = str(o, "name").orEmpty(),
                        artist = str(o, "artistName").orEmpty(),
                        artwork = art600(str(o, "artworkUrl100")),
                        genre = genre,
                    )
                }
            }.orEmpty().distinctBy { it.id }
        }
    }

    /**
     * Top 50 podcasts for one genre via the legacy Apple RSS feed
     * (itunes.apple.com/{cc}/rss/toppodcasts/limit=50/genre=ID/json). Entries without `im:image`
     * get blank artwork. Like [topPodcasts], a failing or empty non-US feed falls back to the US feed.
     */
    suspend fun topByGenre(cc: String, genreId: Int): List<Podcast> {
        val country = cc.trim().lowercase().ifEmpty { "us" }
        // The US chart has no fallback, so its errors reach the caller.
        if (country == "us") return genreChart(country, genreId)
        return runCatching { genreChart(country, genreId) }.getOrDefault(emptyList())
            .ifEmpty { genreChart("us", genreId) }
    }

    private suspend fun genreChart(country: String, genreId: Int): List<Podcast> {
        val url = "https://itunes.apple.com/$country/rss/toppodcasts/limit=50/genre=$genreId/json"
            .toHttpUrl()
        val body = cached(url, TTL_CHARTS)
        return withContext(Dispatchers.Default) {
            // entry may be an array, a single object or absent; each case gives a list.
            val entries = when (val e = obj(parse(body), "feed")?.get("entry")) {
                is JsonArray -> e.mapNotNull { it as? JsonObject }
                is JsonObject -> listOf(e)   // single-entry feeds serialize as a bare object
                else -> emptyList()
            }
            entries.mapNotNull { o ->
                val id = obj(o, "id")?.let { obj(it, "attributes") }?.let { str(it, "im:id") }
                    ?: return@mapNotNull null
                Podcast(
                    id = id,
                    name = obj(o, "im:name")?.let { str(it, "label") }.orEmpty(),
                    artist = obj(o, "im:artist")?.let { str(it, "label") }.orEmpty(),
                    // third image, or the last one when there are fewer
                    artwork = art600(arr(o, "im:image")?.let {
                        // For example, with images [55, 60, 170] index 2 is taken; with [55] the
                        // last, which is the only one, is used.
                        it.getOrNull(2) ?: it.lastOrNull()
                    }?.let { (it as? JsonObject)?.let { im -> str(im, "label") } }),
                    genre = obj(o, "category")?.let { obj(it, "attributes") }
                        ?.let { str(it, "label") }.orEmpty(),
                )
            }.distinctBy { it.id }
        }
    }

    /** Search for podcasts by name in a country (ISO code, e.g. "us"). */
    suspend fun search(term: String, cc: String): List<Podcast> {
        val q = term.trim()
        // Terms under two characters after trimming never hit the network.
        if (q.length < 2) return emptyList()
        val url = "https://itunes.apple.com/search".toHttpUrl().newBuilder()
            .addQueryParameter("media", "podcast")
            .addQueryParameter("entity", "podcast")
            .addQueryParameter("term", q)
            .addQueryParameter("country", cc.trim().lowercase().ifEmpty { "us" })
            .addQueryParameter("limit", "50")
            .build()
        val body = cached(url, TTL_SEARCH)
        return withContext(Dispatchers.Default) {
            arr(parse(body), "results")?.mapNotNull { (it as? JsonObject)?.toPodcast() }.orEmpty().distinctBy { it.id }
        }
    }

    /**
     * Fetch a podcast (chart metadata incl. feedUrl) plus its recent episodes via the legacy iTunes
     * lookup. Episodes are written through to [EpisodeCache]. Returns null for a blank id or when the
     * podcast itself cannot be found.
     */
    suspend fun lookup(podcastId: String, cc: String, force: Boolean = false): Pair<Podcast, List<Episode>>? {
        if (podcastId.isBlank()) return null
        val url = "https://itunes.apple.com/lookup".toHttpUrl().newBuilder()
            .addQueryParameter("id", podcastId)
            .addQueryParameter("entity", "podcastEpisode")
            .addQueryParameter("limit", "100")
            .addQueryParameter("country", cc.trim().lowercase().ifEmpty { "us" })
            .build()
        val body = cached(url, TTL_EPISODES, force)
        val result = withContext(Dispatchers.Default) {
            val results = arr(parse(body), "results")?.mapNotNull { it as? JsonObject }.orEmpty()
            // The first non-episode row is taken as the podcast; without one the result is null
            // and nothing is written to EpisodeCache.
            val podcast = results.firstOrNull { str(it, "wrapperType") != "podcastEpisode" }?.toPodcast()
                ?: return@withContext null
            val episodes = results
                .filter { str(it, "wrapperType") == "podcastEpisode" }
                .mapNotNull { it.toEpisode(podcast) }
                .distinctBy { it.id }
                .sortedByDescending { it.releaseDate }   // newest first
            podcast to episodes
        }
        // Only a found podcast's episodes are written through, after parsing and off the Default
        // dispatcher.
        result?.let { EpisodeCache.putAll(it.second) }
        return result
    }

    /**
     * The podcast's own description from its RSS feed at [feedUrl]. Only the head of the response
     * (up to 256 KB) is read, and the outcome is cached. Returns the channel's itunes:summary /
     * description / itunes:subtitle, HTML-stripped, or null when the feed can't be read or carries
     * no description.
     */
    suspend fun feedDescription(feedUrl: String): String? {
        val url = feedUrl.trim()
        if (!url.startsWith("http")) return null
        // Cache hit: "" stands for an earlier null outcome.
        descriptions[url]?.let { return it.ifEmpty { null } }
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder().url(url)
                    .header("Accept", "application/rss+xml, application/xml, text/xml")
                    .build()
                Http.client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@runCatching null
                    // Read only the head: the channel description sits before the first <item>.
                    val src = resp.body?.source() ?: return@runCatching null
                    // Buffers at most 256 KB (less if the body is shorter); the snapshot is
                    // decoded without consuming, so a feed whose channel header runs past this
                    // point yields no description.
                    src.request(256L * 1024L)
                    val head = src.buffer.snapshot().utf8()
                    // Channel-level metadata precedes the episode list; cut at the first item so no
                    // episode description (or other tag) is picked up below.
                    val itemAt = head.indexOf("<item")
                    // indexOf returns -1 when no item tag is in the head, and the whole head is
                    // searched; a tag at position 0 also keeps the whole head.
                    val channel = if (itemAt > 0) head.substring(0, itemAt) else head
                    listOf("itunes:summary", "description", "itunes:subtitle")
                        .firstNotNullOfOrNull { tag ->
                            Regex("<$tag[^>]*>([\\s\\S]*?)</$tag>", RegexOption.IGNORE_CASE)
                                .find(channel)?.groupValues?.get(1)
                                ?.replace("<![CDATA[", "")?.replace("]]>", "")
                                ?.let { plainText(it) }
                                ?.takeIf { it.isNotBlank() }
                        }
                }
            }.getOrNull()
        }
        // A failed or empty result is stored as "", which the early return maps back to null, so
        // each feed URL is fetched at most once per process.
        descriptions[url] = result.orEmpty()
        return result
    }

    /** The newest known episode for a podcast, via [lookup]. */
    suspend fun latestEpisode(podcast: Podcast, cc: String): Episode? =
        runCatching { lookup(podcast.id, cc)?.second?.firstOrNull() }.getOrNull()

    // --- JSON → model ---

    private fun JsonObject.toPodcast(): Podcast? {
        // collectionId is preferred over trackId; a row with neither is dropped.
        val id = str(this, "collectionId") ?: str(this, "trackId") ?: return null
        return Podcast(
            id = id,
            name = str(this, "collectionName") ?: str(this, "trackName").orEmpty(),
            artist = str(this, "artistName").orEmpty(),
            artwork = art600(str(this, "artworkUrl600") ?: str(this, "artworkUrl100") ?: str(this, "artworkUrl60")),
            feedUrl = str(this, "feedUrl").orEmpty(),
            genre = str(this, "primaryGenreName").orEmpty().let { if (it.equals("Podcasts", true)) "" else it },
            trackCount = str(this, "trackCount")?.toIntOrNull() ?: 0,
            releaseDate = str(this, "releaseDate").orEmpty(),
        )
    }

    private fun JsonObject.toEpisode(p: Podcast): Episode? {
        val trackId = str(this, "trackId") ?: return null
        // episodeUrl is preferred; a row without an http(s) URL is dropped, since it cannot be
        // streamed.
        val url = str(this, "episodeUrl") ?: str(this, "previewUrl") ?: return null
        if (!url.startsWith("http")) return null
        return Episode(
            id = trackId,
            podcastId = p.id,
            podcastName = p.displayName,
            podcastArtwork = p.artwork,
            title = str(this, "trackName").orEmpty(),
            description = str(this, "description").orEmpty(),
            shortDescription = str(this, "shortDescription").orEmpty(),
            releaseDate = str(this, "releaseDate").orEmpty(),
            durationMs = str(this, "trackTimeMillis")?.toDoubleOrNull()?.toLong() ?: 0,
            url = url,
            artwork = art600(str(this, "artworkUrl600") ?: str(this, "artworkUrl160")),
            fileExtension = str(this, "episodeFileExtension").orEmpty(),
        )
    }
}
