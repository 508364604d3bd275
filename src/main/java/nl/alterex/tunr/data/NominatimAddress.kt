package nl.alterex.tunr.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The address details of a Nominatim result; any part may be absent. */
@Serializable
data class NominatimAddress(
    val city: String? = null,
    val town: String? = null,
    val village: String? = null,
    val municipality: String? = null,
    val state: String? = null,
    val country: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
)
