package nl.alterex.tunr.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.MapPlace

/**
 * Map-search state (query + typeahead results + pending-submit latches),
 * held as `by mutableStateOf` backing fields.
 */
class MapSearchState {
    var query by mutableStateOf("")
    var open by mutableStateOf(false)
    var countries by mutableStateOf<List<Country>>(emptyList())
    var places by mutableStateOf<List<MapPlace>>(emptyList())
    var searching by mutableStateOf(false)
    /** The query string the current [countries]/[places] results belong
     *  to, so a submit for that query can tell whether its results are
     *  already loaded. */
    var resultsFor by mutableStateOf<String?>(null)
    /** True while a submit is waiting on an in-flight search to finish. */
    var submitPending by mutableStateOf(false)

    /** The top-ranked result, country first, then place. */
    val first: MapSuggestion?
        get() = countries.firstOrNull()?.let { MapSuggestion.CountryItem(it) }
            ?: places.firstOrNull()?.let { MapSuggestion.PlaceItem(it) }

    fun clear() {
        query = ""
        countries = emptyList()
        places = emptyList()
        searching = false
        resultsFor = null
        submitPending = false
        open = false
    }

    /** Confirm `query`: choose the top result immediately if already
     *  loaded; otherwise latch [submitPending]. */
    fun submit(onChoose: (MapSuggestion) -> Unit) {
        val term = query.trim()
        // Queries shorter than two characters after trimming are ignored, so a blank or one-letter
        // submit neither chooses nor latches.
        if (term.length < 2) return
        // Results count only if they belong to this exact trimmed term and no search is still
        // running; otherwise a stale list could be chosen.
        if (resultsFor == term && !searching) {
            first?.let {
                // Reset before calling onChoose so the callback sees an empty, closed search. If
                // there is no result, nothing is cleared and nothing is latched.
                clear()
                onChoose(it)
            }
        } else {
            // The latch only records intent; whoever finishes the search must check it and choose.
            submitPending = true
        }
    }
}
