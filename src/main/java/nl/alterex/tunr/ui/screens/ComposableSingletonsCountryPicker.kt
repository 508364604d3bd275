package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import nl.alterex.tunr.R
import nl.alterex.tunr.ui.T

internal object `ComposableSingletons$CountryPickerKt` {
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -1191316966,
        false,
        @Composable fun LazyItemScope.() {
            // Label above the suggested countries, which come before the full list.
            GroupLabel(stringResource(R.string.suggested))
        }) as @Composable LazyItemScope.() -> Unit

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -451138283,
        false,
        @Composable fun LazyItemScope.() {
            // Label that starts the full country list after the suggestions.
            GroupLabel(stringResource(R.string.all_countries))
        }) as @Composable LazyItemScope.() -> Unit

    internal val lambda_3: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -1534354557,
        false,
        @Composable fun LazyItemScope.() {
            // Empty-state message for the list. It fills the width so the centered text sits in
            // the middle of the row.
            Text(
                text = stringResource(R.string.no_results),
                color = T.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(32.dp)
            )
        }) as @Composable LazyItemScope.() -> Unit

    /**
     * Grid variant of the empty-state message, without fillMaxWidth, placed in grid cells.
     */
    internal val lambda_4: @Composable LazyGridItemScope.() -> Unit = composableLambdaInstance(
        721115679,
        false,
        @Composable fun LazyGridItemScope.() {
            Text(
                text = stringResource(R.string.no_results),
                color = T.secondary,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(32.dp)
            )
        }) as @Composable LazyGridItemScope.() -> Unit
}
