package nl.alterex.tunr.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.alterex.tunr.data.Station

/** Cross-screen UI state. */
object AppState {
    enum class Stage { SPLASH, COUNTRY, MAIN }

    var stage by mutableStateOf(Stage.SPLASH)
    var tab by mutableStateOf(Tab.DISCOVER)
    var showPlayer by mutableStateOf(false)
    // TV: whether keyboard focus is on the left icon rail
    var railFocused by mutableStateOf(false)
    // Station the map should focus on, if any
    var mapFocus by mutableStateOf<Station?>(null)

    /**
     * Invoked by code outside this object; nothing here calls it.
     */
    var onReachedMain: (() -> Unit)? = null

    /** (Re)start the app from the first screen. */
    fun resetForLaunch() {
        stage = Stage.SPLASH
        tab = Tab.DISCOVER
        showPlayer = false
        // Clears back navigation so a relaunch starts with no screens stacked above the first one.
        Nav.clear()
    }
}
