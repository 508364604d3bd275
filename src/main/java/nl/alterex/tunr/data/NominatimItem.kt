/*
 * Models one decoded place result, keeping its coordinates as strings.
 */
package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing JSON keys decode to empty strings or a null address.
 */
@Serializable
data class NominatimItem(
    val name: String = "",
    @SerialName("display_name") val displayName: String = "",
    val lat: String = "",
    val lon: String = "",
    val address: NominatimAddress? = null,
)
