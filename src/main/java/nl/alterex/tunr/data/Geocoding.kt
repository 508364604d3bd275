package nl.alterex.tunr.data

import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Build
import androidx.annotation.RequiresApi
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.builtins.ListSerializer
import okhttp3.HttpUrl

/**
 * Place search: given free text, returns named, label-ready places with coordinates.
 *
 * Primary: the on-device [Geocoder]. Whenever the device lookup can't find anything —
 * empty result, timeout, or an exception — we fall through to OpenStreetMap Nominatim.
 * Results are formatted as a primary name plus "Region, Country" and non-empty results
 * are memoized per language and query.
 */
object Geocoding {
    private const val MAX = 6

    private val memory = ConcurrentHashMap<String, List<MapPlace>>()

    suspend fun search(context: Context, query: String): List<MapPlace> {
        val q = query.trim()
        // A blank or single-character query returns nothing without touching either backend.
        if (q.length < 2) return emptyList()
        val lang = Locale.getDefault().language.ifEmpty { "en" }
        // The key is lowercased with ROOT, so "Paris" and "paris" share an entry. The language is
        // part of the key because results come back localized.
        val key = "$lang|${q.lowercase(Locale.ROOT)}"
        memory[key]?.let { return it }
        // Device geocoder first. If it finds nothing — empty, timed out, or failed
        // outright — fall back to Nominatim.
        val found = runCatching { deviceGeocoder(context.applicationContext, q) }
            .getOrDefault(emptyList())
            .ifEmpty { nominatim(q, lang) }
        // Only non-empty results are memoized, so a query that found nothing is retried on the
        // next call. Entries are never evicted.
        if (found.isNotEmpty()) memory[key] = found
        return found
    }

    private suspend fun deviceGeocoder(context: Context, q: String): List<MapPlace> {
        if (!Geocoder.isPresent()) return emptyList()
        val geocoder = Geocoder(context, Locale.getDefault())
        // From API 33 the listener-based lookup is used. Older versions call the blocking
        // overload, which must run off the main thread, hence IO.
        val results: List<Address> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // A timeout never hard-fails: it yields an empty list, which drops to Nominatim.
            withTimeoutOrNull(6_000) { geocodeAsync(geocoder, q) }.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            withContext(Dispatchers.IO) { geocoder.getFromLocationName(q, MAX)?.toList().orEmpty() }
        }
        // Deduplication runs on name plus detail after mapping, so two addresses that format
        // identically show once. The result is then capped at MAX.
        return results.mapNotNull { it.toPlace() }.distinctBy { "${it.name}|${it.detail}" }.take(MAX)
    }

    @RequiresApi(Build.VERSION_CODES.TIRAMISU)
    private suspend fun geocodeAsync(geocoder: Geocoder, q: String): List<Address> =
        suspendCancellableCoroutine { cont ->
            geocoder.getFromLocationName(q, MAX, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    // The isActive guard skips resuming a continuation that is already cancelled,
                    // for example after the 6 s timeout. It also keeps a second callback from
                    // resuming twice, which would throw.
                    if (cont.isActive) cont.resume(addresses.toList())
                }

                override fun onError(errorMessage: String?) {
                    // An error resolves to an empty list rather than an exception, so search falls
                    // through to Nominatim.
                    if (cont.isActive) cont.resume(emptyList())
                }
            })
        }

    private fun Address.toPlace(): MapPlace? {
        if (!hasLatitude() || !hasLongitude()) return null
        // Primary name: the first non-blank of locality, sub-admin area, feature name,
        // admin area and country.
        val name = listOf(locality, subAdminArea, featureName, adminArea, countryName)
            .firstOrNull { !it.isNullOrBlank() }?.trim() ?: return null
        // Sub-name = the wider region + country, de-duplicated against the primary name.
        val detail = listOfNotNull(adminArea, countryName)
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.equals(name, ignoreCase = true) }
            .distinct()
            .joinToString(", ")
        return MapPlace(
            name = name,
            detail = detail,
            lat = latitude,
            lon = longitude,
            countryCode = countryCode?.uppercase().orEmpty(),
        )
    }

    // Nominatim requests are serialized and spaced at least one second apart.
    private val nominatimLock = Mutex()
    private var lastNominatim = 0L

    private suspend fun nominatim(q: String, lang: String): List<MapPlace> =
        nominatimLock.withLock {
            // The wait is measured from the start of the previous request. If the last call began
            // at t=0 and this one arrives at t=300 ms, it sleeps 700 ms. Holding the mutex means
            // concurrent callers queue up instead of all reading the same timestamp.
            val wait = 1_000L - (System.currentTimeMillis() - lastNominatim)
            if (wait > 0) delay(wait)
            // This is stamped before the request is sent, so a slow or failed request still counts
            // toward the one-second spacing.
            lastNominatim = System.currentTimeMillis()
            // Network and parse failures both collapse to an empty list.
            runCatching {
                val url = HttpUrl.Builder()
                    .scheme("https")
                    .host("nominatim.openstreetmap.org")
                    .addPathSegment("search")
                    .addQueryParameter("q", q)
                    .addQueryParameter("format", "jsonv2")
                    .addQueryParameter("limit", MAX.toString())
                    .addQueryParameter("addressdetails", "1")
                    .addQueryParameter("accept-language", lang)
                    .build()
                val body = withContext(Dispatchers.IO) { Http.getString(url) }
                val items = withContext(Dispatchers.Default) {
                    Http.json.decodeFromString(ListSerializer(NominatimItem.serializer()), body)
                }
                items.mapNotNull { it.toPlace() }
                    .distinctBy { "${it.name}|${it.detail}" }
                    .take(MAX)
            }.getOrDefault(emptyList())
        }

    private fun NominatimItem.toPlace(): MapPlace? {
        // An item whose coordinates don't parse as numbers is dropped, not placed at 0,0.
        val lat = lat.toDoubleOrNull() ?: return null
        val lon = lon.toDoubleOrNull() ?: return null
        // Primary name: Nominatim's own name, else a structured field (city/town/village/
        // municipality), else the first comma-part of its display_name.
        val name = listOf(
            this.name,
            address?.city,
            address?.town,
            address?.village,
            address?.municipality,
            displayName.substringBefore(','),
        )
            .firstOrNull { !it.isNullOrBlank() }?.trim()
            ?: return null
        // Sub-name = the wider region + country, de-duplicated against the primary name;
        // falls back to the rest of display_name.
        val detail = address?.let {
            listOfNotNull(it.state, it.country)
                .map { v -> v.trim() }
                .filter { v -> v.isNotEmpty() && !v.equals(name, ignoreCase = true) }
                .distinct().joinToString(", ")
        }.orEmpty()
        return MapPlace(
            name = name,
            detail = detail.ifEmpty { displayName.substringAfter(',', "").trim() },
            lat = lat,
            lon = lon,
            countryCode = address?.countryCode?.uppercase().orEmpty(),
        )
    }
}
