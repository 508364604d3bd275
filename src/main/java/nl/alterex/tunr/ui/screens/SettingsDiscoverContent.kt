package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.alterex.tunr.Device

/**
 * Shows the more-apps card; on TV its click does nothing.
 */
class SettingsDiscoverContent(
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        MoreAppsCard(onClick = remember(context) { { if (!Device.isTV) openUrl(context, "https://appmaker.example") } })
    }
}
