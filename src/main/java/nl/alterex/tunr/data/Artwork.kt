/*
 * Looks up an album-art URL for the playing track through the iTunes search endpoint and memoizes
 * it per track. A lowercased "artist title" query is the cache key. The request runs on the IO
 * dispatcher, and any error is reduced to null.
 */
package nl.alterex.tunr.data

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Album-art lookup via the Apple iTunes Search API.
 */
object Artwork {

    // Cached marker for "looked up, nothing found"
    private const val NONE = ""

    /**
     * Values are art URLs or the empty marker, so a known miss returns without a request.
     */
    private val cache = ConcurrentHashMap<String, String>()

    suspend fun lookup(np: NowPlaying): String? {
        // Without a non-blank artist, nothing is requested or cached.
        val artist = np.artist?.takeIf { it.isNotBlank() } ?: return null
        val query = "$artist ${np.title}".trim()
        val key = query.lowercase()
        // The empty marker maps back to null.
        cache[key]?.let { return it.ifEmpty { null } }

        val url = withContext(Dispatchers.IO) {
            runCatching {
                val req = "https://itunes.apple.com/search".toHttpUrl().newBuilder()
                    .addQueryParameter("term", query)
                    .addQueryParameter("entity", "song")
                    .addQueryParameter("limit", "1")
                    .build()
                val body = Http.getString(req)
                Http.json.decodeFromString(Response.serializer(), body)
                    .results.firstOrNull()?.artworkUrl100
                    ?.replace("100x100bb", "600x600bb") // ask iTunes for a bigger scan
            }.getOrNull()
        }
        // Failed requests and empty results are both stored as the marker, so they are never
        // retried while cached.
        cache[key] = url ?: NONE
        return url
    }

    /**
     * Defaults let responses with missing fields still decode.
     */
    @Serializable
    private data class Response(val resultCount: Int = 0, val results: List<Result> = emptyList())

    @Serializable
    private data class Result(val artworkUrl100: String? = null)
}
