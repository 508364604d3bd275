package nl.alterex.tunr.ui.screens

import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.MapPlace
import nl.alterex.tunr.data.MapRecent

/** A row in the map-search dropdown: a country, a place, or a recent
 *  search. */
sealed interface MapSuggestion {
    /**
     * Data classes, so two items wrapping equal values compare equal.
     */
    data class CountryItem(val country: Country) : MapSuggestion
    data class PlaceItem(val place: MapPlace) : MapSuggestion
    data class RecentItem(val recent: MapRecent) : MapSuggestion
}
