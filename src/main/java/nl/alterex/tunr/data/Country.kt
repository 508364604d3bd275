package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A country of the radio directory, with its ISO code and station count. */
@Serializable
data class Country(
    @SerialName("iso_3166_1") val code: String = "",
    val name: String = "",
    @SerialName("stationcount") val stationCount: Int = 0,
) {
    /** The name in the current language, the directory's name when the code has none. */
    val localizedName: String get() = localizedCountryName(code, name)

    /**
     * Regional indicator symbols for the code; "" when it is not two letters A–Z.
     */
    val flag: String get() = flagEmoji(code)
}
