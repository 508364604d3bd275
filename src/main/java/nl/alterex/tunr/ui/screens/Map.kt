package nl.alterex.tunr.ui.screens

import android.content.Context
import java.io.File
import nl.alterex.tunr.Brand
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.data.Station
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.XYTileSource

private const val TILE = 256

private val CartoDark = object : XYTileSource(
    "CartoDark", 0, 19, TILE, ".png",
    arrayOf(
        "https://a.basemaps.cartocdn.com/dark_all/",
        "https://b.basemaps.cartocdn.com/dark_all/",
        "https://c.basemaps.cartocdn.com/dark_all/"
    )
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val base = super.getTileURLString(pMapTileIndex)
        // Optional: append ?key=TOKEN to the tile URL
        val key = "YOUR_TILE_API_KEY"
        return if (key.isBlank()) base else "$base?key=$key"
    }
}


/**
 * Distinct keys per mode let world, nearby and country results be told apart; a null scope gives
 * "cc:null".
 */
private fun sourceKey(world: Boolean, place: MapPlace?, scoped: String?): String =
    if (world) "world" else if (place != null) "near:${place.lat},${place.lon}" else "cc:$scoped"

private suspend fun loadMapStations(world: Boolean, place: MapPlace?, scoped: String?): List<Station>? {
    if (world) return RadioBrowser.geoStations(null)

    val center = place ?: return RadioBrowser.geoStations(scoped)

    // Searches within 50 km (radiusM is in metres) first and widens to 150 km only when nothing is
    // found, so dense areas keep a tight result set.
    var list = RadioBrowser.nearStations(center.lat, center.lon, radiusM = 50_000)
    if (list.isEmpty()) {
        list = RadioBrowser.nearStations(center.lat, center.lon, radiusM = 150_000)
    }
    if (list.isNotEmpty()) return list

    // With no nearby stations, falls back to the whole country, but only for a two-letter code;
    // any other length yields an empty list instead of a null.
    val code = center.countryCode
    return if (code.length == 2) {
        RadioBrowser.geoStations(code) ?: emptyList()
    } else {
        emptyList()
    }
}

private fun Context.configureOsmdroid() {
    Configuration.getInstance().apply {
        load(this@configureOsmdroid, getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
        // Send an identifying User-Agent to the tile servers.
        userAgentValue = Brand.userAgent
        // Put the tile cache in app cache dir.
        val base = File(cacheDir, "osmdroid")
        // The tile cache lives under this base path, so both sit inside the app cache directory.
        osmdroidBasePath = base
        osmdroidTileCache = File(base, "tiles")
    }
}
