package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import nl.alterex.tunr.R

/**
 * Settings list item that wraps the discover content in a titled group.
 */
class SettingsDiscoverItem(
    private val context: Context
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = Group(stringResource(R.string.discover_more)) {
        SettingsDiscoverContent(context)()
    }
}
