package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R

/**
 * Both rows are marked destructive and only open a confirmation dialog by key; nothing is cleared
 * here.
 */
internal class SettingsLibraryItem(
    private val dialogState: MutableState<String?>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Group(title = stringResource(R.string.settings_library)) {
            SettingRow(title = stringResource(R.string.clear_recents), subtitle = null, destructive = true, onClick = { openDialog(dialogState, "recents") })
            SettingRow(title = stringResource(R.string.clear_favorites), subtitle = null, destructive = true, onClick = { openDialog(dialogState, "favorites") })
        }
    }
}
