package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

/** Simple data class representing a selected country. */
@Serializable
data class SelectedCountry(
    val code: String,
    val name: String,
)
