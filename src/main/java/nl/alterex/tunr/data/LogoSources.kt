/*
 * Ranks possible logo URLs for a station and remembers, for the whole process, which URLs failed,
 * came back too small, or were chosen. candidates builds the ordered list; best walks it: a
 * resolved URL for the station's uuid wins, then the first candidate neither failed nor tiny, then
 * the largest tiny one, then any that has not failed. Callers report outcomes through markFailed,
 * markTiny and markResolved, and the concurrent collections let any thread do so.
 */
package nl.alterex.tunr.data

import java.net.URI
import java.net.URLEncoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

object LogoSources {

    private val failed = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())
    private val tiny = ConcurrentHashMap<String, Int>()
    private val resolved = ConcurrentHashMap<String, String>()

    // Logo URLs in order of preference, without duplicates.
    fun candidates(s: Station): List<String> {
        val out = mutableListOf<String>()

        // A cached IconMap entry goes first, so it outranks every URL derived from the homepage or
        // favicon.
        IconMap.cached(s)?.let { out.add(it) }

        val host = host(s.homepage)

        if (host != null) {
            // The favicon service is only used when the homepage yields a usable host; the host is
            // URL-encoded as a query parameter.
            out.add("https://www.google.com/s2/favicons?domain=${URLEncoder.encode(host, "UTF-8")}&sz=256")
        }

        val deliver = s.favicon.trim()
        when {
            // Try the https variant first, then the original http URL.
            deliver.startsWith("http://", ignoreCase = true) -> {
                val secure = "https://" + deliver.substring("http://".length)
                out.add(secure)
                out.add(deliver)
            }
            deliver.startsWith("https://", ignoreCase = true) -> out.add(deliver)
        }


        // The DuckDuckGo icon comes last, after the station's own favicon, and is skipped when
        // there is no host.
        if (host != null) out.add("https://icons.duckduckgo.com/ip3/$host.ico")

        // distinct keeps the first occurrence, so a cached URL equal to a later one stays in
        // front.
        return out.distinct()
    }

    fun mayHaveLogo(s: Station): Boolean =
        candidates(s).isNotEmpty() || !IconMap.knownAbsent(s)

    fun host(homepage: String): String? {
        val h = homepage.trim()
        if (h.isEmpty()) return null
        val u = if (h.contains("://")) h else "http://$h"
        val host = runCatching { URI(u).host }.getOrNull()?.lowercase(Locale.ROOT) ?: return null
        // At least two dot-separated labels are required, so "localhost" or a host with other
        // characters returns null.
        return if (host.matches(Regex("^[a-z0-9-]+(\\.[a-z0-9-]+)+$"))) host else null
    }

    fun isService(url: String): Boolean =
        url.startsWith("https://www.google.com/s2/favicons") ||
            url.startsWith("https://icons.duckduckgo.com/ip3/")

    /**
     * Google favicon URLs need GOOD_PX (96 px); every other URL needs MIN_PX (48 px).
     */
    fun minPx(url: String): Int =


        if (url.startsWith("https://www.google.com/s2/favicons")) GOOD_PX else MIN_PX

    const val MIN_PX = 48

    const val GOOD_PX = 96

    const val MIN_SERVICE_PX = GOOD_PX

    fun isFailed(url: String) = failed.contains(url)

    fun markFailed(url: String) { failed.add(url) }

    fun isTiny(url: String) = tiny.containsKey(url)

    fun markTiny(url: String, px: Int) { tiny[url] = px }

    fun acceptableSmall(url: String, px: Int): Boolean {
        // A size of zero or below is never acceptable, whatever the URL.
        if (px <= 0) return false
        return when {


            url.startsWith("https://www.google.com/s2/favicons") -> px >= MIN_SERVICE_PX
            url.startsWith("https://icons.duckduckgo.com/ip3/") -> px >= MIN_PX
            else -> true
        }
    }

    // Largest known small logo among the candidates that have not failed.
    fun bestTiny(s: Station): String? =
        candidates(s).filter { !isFailed(it) && isTiny(it) }.maxByOrNull { tiny[it] ?: 0 }

    fun resolved(uuid: String): String? = resolved[uuid]

    fun markResolved(uuid: String, url: String) {
        // An empty uuid is ignored, so stations without one never share a single resolved entry.
        if (uuid.isNotEmpty()) resolved[uuid] = url
    }

    /**
     * The final fallback can still return a tiny URL that bestTiny missed because its size was
     * never recorded.
     */
    fun best(s: Station): String? =
        resolved(s.uuid)
            ?: candidates(s).firstOrNull { !isFailed(it) && !isTiny(it) }
            ?: bestTiny(s)
            ?: candidates(s).firstOrNull { !isFailed(it) }
}
