package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.tvClickable

/**
 * Draws one history row; clicking it puts that entry back into the query.
 */
class SearchHistoryItemContent(private val items: List<String>, private val query: MutableState<String>) : @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items; the list must match the count given to the lazy list.
        val s = items[index]
        // The outer padding is 8dp smaller than the edge and the inner padding adds 8dp back, so
        // the text lines up with Dims.edge while the focus highlight reaches 8dp further out.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = Dims.edge - 8.dp, vertical = 0.dp)
                .tvClickable(RoundedCornerShape(10.dp), 1.02f) { query.value = s }
                .padding(horizontal = 8.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is decorative, so it has no content description.
            Icon(Icons.Rounded.History, null, Modifier.size(20.dp), tint = T.secondary)
            Spacer(Modifier.width(12.dp))
            Text(s, color = T.text, fontSize = 16.sp)
        }
    }
}
