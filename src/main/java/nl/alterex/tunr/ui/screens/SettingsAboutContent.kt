package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.Device
import nl.alterex.tunr.R

/**
 * Rows for version, links and data credit; the link rows are left out on TV.
 */
class SettingsAboutContent(
    private val context: Context
) {
    @Composable
    operator fun invoke() {
        // Version row is informational only: no forward arrow and a no-op click.
        SettingRow(
            name = stringResource(R.string.version),
            value = stringResource(R.string.version_value, "1.0.0", 50),
            forward = false,
            onClick = {}
        )
        if (!Device.isTV) {
            // Each click lambda is remembered per context so the row does not get a new lambda on
            // every recomposition.
            SettingRow(stringResource(R.string.website), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example") } })
            SettingRow(stringResource(R.string.privacy), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example/privacy/") } })
            SettingRow(stringResource(R.string.terms), null, onClick = remember(context) { { openUrl(context, "https://radioapp.example/voorwaarden/") } })
        }
        // On TV the credit shows the source name as a value instead of opening a link, so the
        // arrow is hidden and the click does nothing.
        SettingRow(
            name = stringResource(R.string.station_data_credit),
            value = if (Device.isTV) "radio-browser.info" else null,
            forward = !Device.isTV,
            onClick = remember(context) { { if (!Device.isTV) openUrl(context, "https://www.radio-browser.info") } }
        )
    }
}
