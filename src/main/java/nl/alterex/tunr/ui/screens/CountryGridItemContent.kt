package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.ui.Dims
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.stationCount
import nl.alterex.tunr.ui.tvClickable

/**
 * Draws one country cell in the grid. Cells are looked up in items, while list decides which cell
 * gets first focus.
 */
class CountryGridItemContent(
    private val items: List<Country>,
    private val list: List<Country>,
    private val firstFocus: FocusRequester,
    private val onPick: (Country) -> Unit,
    private val selectedCode: String,
) : @Composable (LazyGridItemScope, Int) -> Unit {

    @Composable
    override fun invoke(scope: LazyGridItemScope, i: Int) {
        val country = items[i]
        // Only the cell equal to the first entry of list gets firstFocus; if list is empty, no
        // cell gets it.
        val areEqual = country == list.firstOrNull()
        val shape = RoundedCornerShape(Dims.cardRadius)
        val requester = if (areEqual) firstFocus else null
        // Keyed on onPick and country so the same click handler is kept across recompositions
        // until one of them changes.
        val onClick = remember(onPick, country) { CountryPick(onPick, country) }
        // The click and focus modifier comes before background and padding, so the shaped focus
        // area covers the whole padded cell.
        val modifier1 = Modifier.tvClickable(shape, focusRequester = requester, onClick = onClick)
            .background(if (country.code == selectedCode) T.elevated else T.surface)
            .padding(16.dp)
        Column(
            modifier = modifier1,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(text = country.flag, fontSize = 44.sp)
            Spacer(Modifier.height(6.dp))
            Text(
                text = country.localizedName,
                color = T.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = stationCount(country.stationCount),
                color = T.secondary,
                fontSize = 12.sp,
            )
            // Same comparison as the background colour, so the check mark shows only on the
            // selected country's cell.
            if (country.code == selectedCode) {
                Box(
                    modifier = Modifier.padding(top = 4.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Icon(
                        imageVector = Icons.Rounded.Check,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = T.accent,
                    )
                }
            }
        }
    }
}
