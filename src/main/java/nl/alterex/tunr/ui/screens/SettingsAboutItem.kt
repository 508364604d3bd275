package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R

/**
 * Settings list item that wraps the about rows in a titled group.
 */
class SettingsAboutItem(
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Group(stringResource(R.string.about)) {
        SettingsAboutContent(context)()
    }
}
