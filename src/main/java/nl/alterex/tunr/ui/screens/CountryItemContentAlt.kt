package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.alterex.tunr.data.Country
import nl.alterex.tunr.data.SelectedCountry

/**
 * Same row content as CountryItemContent, but tapping a row runs countryPickAltAction instead of
 * countryPickAction.
 */
class CountryItemContentAlt(
    private val items: List<Country>,
    private val onPicked: () -> Unit,
    private val selectedDelegate: State<SelectedCountry?>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val c = items[index]
        // Reading the state here lets a selection change recompose the row; a null selection marks
        // no row selected.
        val sel = selectedDelegate.value
        CountryRow(
            c,
            c.code == sel?.code,
            null,
            countryPickAltAction(c, onPicked),
        )
    }
}
