package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import nl.alterex.tunr.Device
import nl.alterex.tunr.data.Station

/**
 * Renders one station card per lazy-list index; every card gets the full queue list alongside its
 * own station, and at most one card (index 0) gets the focus requester.
 */
internal class HeroItem(private val items: List<Station>, private val queue: List<Station>, private val firstFocus: FocusRequester?) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Throws if i is outside items, so the list's item count must come from items.size.
        val s = items[i]
        // Only the first card receives the initial focus requester.
        HeroCard(s, queue, Modifier.width(if (Device.isTV()) 460.dp else 420.dp), if (i == 0) firstFocus else null)
    }
}
