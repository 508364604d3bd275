package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.tvClickable

/**
 * Item content lambda for the history list; each row shows one past query and writes it back into
 * query when chosen.
 */
class HistoryItemContent(
    private val items: List<String>,
    private val query: MutableState<String>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Index comes from the lazy list, so it must stay within items; a stale count throws.
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Dims.edge - 8.dp)
                .tvClickable(
                    RoundedCornerShape(10.dp),
                    1.02f,
                    onClick = remember(query, item) { SearchHistoryClick(item, query) },
                )
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Rounded.History, null, modifier = Modifier.size(20.dp), tint = T.secondary)
            Spacer(Modifier.width(12.dp))
            Text(item, color = T.text, fontSize = 16.sp)
        }
    }
}
