package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import nl.alterex.tunr.R
import nl.alterex.tunr.ui.T

internal object `ComposableSingletons$LibraryKt` {
    internal val lambda_1: @Composable RowScope.() -> Unit = composableLambdaInstance(1904049746,
        false,
        @Composable fun RowScope.() {
            // Bold text in the live color for the clear action, set apart from ordinary row text.
            Text(
                text = stringResource(R.string.clear), color = T.live,
                fontWeight = FontWeight.Bold
            )
        }) as @Composable RowScope.() -> Unit
}
