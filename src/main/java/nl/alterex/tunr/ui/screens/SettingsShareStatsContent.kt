package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Library
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.data.Stats

internal class SettingsShareStatsContent(
    private val context: Context,
    private val settingsState: State<Settings>,
) {
    @Composable
    operator fun invoke() {
        // Turning sharing on also asks Stats for a ping if one is due; turning it off only saves
        // the setting.
        SwitchRow(title = stringResource(R.string.share_stats), checked = settingsOf(settingsState).shareStats, onCheckedChange = {
            Library.updateSettings { current -> current.copy(shareStats = it) }
            if (it) {
                Stats.pingIfDue(context)
            }
        })
    }
}
