/*
 * Serializable region record whose fields all have defaults, so a missing key still decodes; the
 * wire name "stationcount" maps to stationCount.
 */
package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegionState(
    val name: String = "",
    val country: String = "",
    @SerialName("stationcount") val stationCount: Int = 0,
)
