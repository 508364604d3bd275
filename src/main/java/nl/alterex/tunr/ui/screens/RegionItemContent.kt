package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Place
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import nl.alterex.tunr.data.RegionState
import nl.alterex.tunr.ui.stationCount

private class RegionItemContent(
    private val items: List<RegionState>,
    private val first: FocusRequester,
    private val cc: String,
    private val region: State<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so items must be the same list the lazy list was sized
        // from.
        val r = items[index]
        ListRow(
            title = r.name,
            subtitle = stationCount(r.stationCount),
            icon = Icons.Rounded.Place,
            index = index,
            selected = r.name == region.value,
            focusRequester = if (index == 0) first else null,
            onClick = remember(r, cc) { RegionSelect(r, cc) },
        )
    }
}
