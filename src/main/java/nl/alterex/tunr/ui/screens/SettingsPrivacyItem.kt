package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.R
import nl.alterex.tunr.data.Settings
import nl.alterex.tunr.ui.T

/**
 * Settings list item that shows the privacy group followed by a small footer text under it;
 * settings is read as State so the content can follow changes.
 */
class SettingsPrivacyItem(
    private val context: Context,
    private val settings: State<Settings>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Group(stringResource(R.string.settings_privacy)) {
            SettingsPrivacyContent(context, settings)()
        }
        // The footer sits outside the group box, and its width is capped at 720dp so the text does
        // not stretch across wide screens.
        Text(
            stringResource(R.string.share_stats_footer),
            modifier = Modifier.widthIn(max = 720.dp).padding(start = 4.dp, top = 8.dp, end = 4.dp),
            color = T.secondary,
            fontSize = 12.sp, lineHeight = 16.sp
        )
    }
}
