package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import nl.alterex.tunr.data.SelectedCountry
import nl.alterex.tunr.data.Settings

// Fills the settings list with its item groups.
class SettingsListContent(
    val `$countryCode`: String,
    val `$requester`: FocusRequester,
    val `$dialogState`: MutableState<String?>,
    val `$countryState`: State<SelectedCountry?>,
    val `$settingsState`: State<Settings>,
    val `$context`: Context,
) : (LazyListScope) -> Unit {
    /**
     * Each call hands the captured screen state to populateSettings together with the scope it is
     * run against, so the same instance can fill any LazyListScope it is applied to.
     */
    override operator fun invoke(scope: LazyListScope) {
        populateSettings(
            countryCode = `$countryCode`,
            requester = `$requester`,
            dialogState = `$dialogState`,
            countryState = `$countryState`,
            settingsState = `$settingsState`,
            context = `$context`,
            scope = scope,
        )
    }
}
