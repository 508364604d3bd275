package nl.alterex.tunr.data

import kotlinx.serialization.Serializable

/** A recent map search: a place, or a country alone when [place] is null. */
@Serializable
data class MapRecent(
    val label: String,
    val countryCode: String,
    val place: MapPlace? = null,
)
