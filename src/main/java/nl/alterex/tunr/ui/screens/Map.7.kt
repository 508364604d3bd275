package nl.alterex.tunr.ui.screens

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import nl.alterex.tunr.data.Station

// Ranks stations by squared distance with longitude scaled by cos(latitude),
// a cheap flat-earth approximation that is good enough for ordering.
private fun nearestTo(lat: Double, lon: Double, all: List<Station>, n: Int): List<Station> {
    val meridianScale = cos(PI * lat / 180.0)

    // Stations with null geoLat/geoLong must be dropped by hasGeo first, otherwise the !! below
    // throws; take(n) returns fewer when fewer stations qualify.
    return all.asSequence()
        .filter { it.hasGeo }
        .map { it to (it.geoLat!! - lat).pow(2) + ((it.geoLong!! - lon) * meridianScale).pow(2) }
        .sortedBy { it.second }
        .take(n)
        .map { it.first }
        .toList()
}

private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val rEarth = 6371.0
    val dLat = (lat2 - lat1) * (PI / 180.0)
    val dLon = (lon2 - lon1) * (PI / 180.0)
    // Clamping to [0, 1] keeps rounding error from pushing sqrt or asin out of range and producing
    // NaN for near-identical or antipodal points.
    val a = (sin(dLat / 2).pow(2) +
            cos(lat1 * (PI / 180.0)) * cos(lat2 * (PI / 180.0)) * sin(dLon / 2).pow(2)).coerceIn(0.0, 1.0)
    val c = 2 * asin(sqrt(a))
    return rEarth * c // Haversine formula for distance between two points on a sphere.
}

// Same ranking as nearestTo, centred on a station and excluding that station itself.
private fun nearest(s: Station, all: List<Station>, n: Int): List<Station> {
    // A station without coordinates has no neighbours, so an empty list is returned rather than
    // ranking around a missing point.
    val lat = s.geoLat ?: return emptyList()
    val lon = s.geoLong ?: return emptyList()
    val meridianScale = cos(lat * PI / 180.0)

    return all.asSequence()
        .filter { it.uuid != s.uuid && it.hasGeo }
        .map { it to (it.geoLat!! - lat).pow(2) + ((it.geoLong!! - lon) * meridianScale).pow(2) }
        .sortedBy { it.second }
        .take(n)
        .map { it.first }
        .toList()
}
