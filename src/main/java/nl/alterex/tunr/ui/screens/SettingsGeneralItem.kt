package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.SelectedCountry
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.data.flagEmoji
import nl.alterex.tunr.data.localizedCountryName
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.Route

/**
 * Group for country, language, default sleep timer and autoplay, reading current values from the
 * given states on each composition.
 */
internal class SettingsGeneralItem(
    private val countryCode: String,
    private val firstRequester: FocusRequester,
    private val dialogState: MutableState<String?>,
    private val countryState: State<SelectedCountry?>,
    private val settingsState: State<Settings>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Group(title = stringResource(R.string.settings_general)) {
            // The country name falls back to the raw code when no country is selected, so the row
            // still shows a label. This row takes the first focus requester.
            SettingRow(title = stringResource(R.string.country), subtitle = flagEmoji(countryCode) + " " + localizedCountryName(countryCode, countryOf(countryState)?.name ?: countryCode), focusRequester = firstRequester, onClick = { Nav.push(Route.CountryPicker) })
            // Language and sleep timer open a dialog by key through dialogState rather than
            // changing the value in place.
            SettingRow(title = stringResource(R.string.language), subtitle = languageLabel(settingsOf(settingsState).language), onClick = { openDialog(dialogState, "language") })
            SettingRow(title = stringResource(R.string.default_sleep_timer), subtitle = sleepLabel(settingsOf(settingsState).defaultSleepMinutes), onClick = { openDialog(dialogState, "sleep") })
            // The switch writes straight to the library settings by copying the current value, so
            // only autoplayLast changes.
            SwitchRow(title = stringResource(R.string.autoplay_last), checked = settingsOf(settingsState).autoplayLast, onCheckedChange = { Library.updateSettings { current -> current.copy(autoplayLast = it) } })
        }
    }
}
