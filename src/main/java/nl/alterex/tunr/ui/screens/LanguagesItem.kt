package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

import nl.alterex.tunr.data.LanguageInfo
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.stationCount

// Rij van de talenlijst; opent het raster voor de gekozen taal.
private class LanguagesItem(
    private val items: List<Any?>,
    private val first: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Any element that is not a LanguageInfo throws a ClassCastException.
        val l = items[i] as LanguageInfo
        val loc = l.localizedName
        // The grid gets both the raw name and the localized name. The click lambda is remembered
        // per language and name, so it is rebuilt only when either changes.
        ListRow(
            title = loc,
            stat = stationCount(l.stationCount),
            icon = Icons.Rounded.Translate,
            index = i,
            requester = if (i == 0) first else null,
            onClick = remember(l, loc) { { Nav.grid(GridSource.Language(l.name, loc)) } },
        )
    }
}
