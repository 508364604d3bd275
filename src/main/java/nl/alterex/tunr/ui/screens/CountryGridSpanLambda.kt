package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import nl.alterex.tunr.data.Country

class CountryGridSpanLambda(
    private val span: (LazyGridItemSpanScope, Country) -> GridItemSpan,
    private val items: List<Country>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Adapts a per-country span function to the index-based form the lazy grid asks for, looking
     * up items at index i and passing the scope through unchanged.
     */
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan =
        span(scope, items[i])
}
