package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Station

/**
 * A map cluster: a position and the stations grouped at it.
 */
data class Cluster(val lat: Double, val lon: Double, val stations: List<Station>)
