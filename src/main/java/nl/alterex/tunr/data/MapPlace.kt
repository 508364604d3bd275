/*
 * Serializable map point with name, coordinates and optional country code, whose flag is computed
 * on each read.
 */
package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

@Serializable
data class MapPlace(
    val name: String,
    val detail: String = "",
    val lat: Double,
    val lon: Double,
    val countryCode: String = "",
) {
    val flag: String get() = flagEmoji(countryCode)
}
