package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A station as the Radio Browser directory describes it; the serial names are the directory's.
 * Every field has a default, so a row that omits a key still decodes.
 */
@Serializable
data class Station(
    @SerialName("stationuuid") val uuid: String = "",
    val name: String = "",
    val url: String = "",
    @SerialName("url_resolved") val streamUrl: String = "",
    val favicon: String = "",
    val homepage: String = "",
    val tags: String = "",
    @SerialName("countrycode") val countryCode: String = "",
    val country: String = "",
    val state: String = "",
    val language: String = "",
    val codec: String = "",
    val votes: Int = 0,
    @SerialName("clickcount") val clickCount: Int = 0,
    val bitrate: Int = 0,
    @SerialName("lastcheckok") val lastCheckOk: Int = 1,
    @SerialName("hls") val hls: Int = 0,
    @SerialName("geo_lat") val geoLat: Double? = null,
    @SerialName("geo_long") val geoLong: Double? = null,
) {
    /**
     * Only exactly 1 counts; any other value reads as not HLS.
     */
    val isHls: Boolean get() = hls == 1

    /**
     * Both coordinates are needed; one alone counts as no position.
     */
    val hasGeo: Boolean get() = geoLat != null && geoLong != null

    /** The name with its whitespace collapsed; a blank name becomes "Radio". */
    val displayName: String get() = name.trim().replace(Regex("\\s+"), " ").ifEmpty { "Radio" }

    /** The comma-separated tags, trimmed, lowercased and without repeats. */
    val tagList: List<String> get() = tags.split(',').map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct()

    /**
     * Null when no tag is left after trimming: ", ," gives null, " Pop,rock" gives "pop".
     */
    val firstTag: String? get() = tagList.firstOrNull()

    /** Up to three tags, capitalized: "Pop · Rock · Hits". */
    val genresLine: String get() = tagList.take(3).joinToString(" · ") { it.replaceFirstChar(Char::uppercase) }

    /** "State, Country" in the current language; either part may be missing. */
    fun placeLine(): String = listOf(state.trim(), localizedCountryName(countryCode, country.trim()))
        .filter { it.isNotEmpty() }.distinct().joinToString(", ")
}
