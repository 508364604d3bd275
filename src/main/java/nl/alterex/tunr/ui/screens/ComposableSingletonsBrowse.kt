package nl.alterex.tunr.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import nl.alterex.tunr.Device
import nl.alterex.tunr.R
import nl.alterex.tunr.data.RadioBrowser
import nl.alterex.tunr.ui.GridSource
import nl.alterex.tunr.ui.Nav
import nl.alterex.tunr.ui.StationRowSection
import nl.alterex.tunr.ui.heading
import nl.alterex.tunr.ui.rememberLoad

internal object `ComposableSingletons$BrowseKt` {
    internal val lambda_1: @Composable LazyGridItemScope.() -> Unit = composableLambdaInstance(
        -1372546216,
        false,
        @Composable fun LazyGridItemScope.() {
            // Heading for the browse grid. Status-bar padding keeps it clear of system insets, and
            // the larger size on TV suits viewing at a distance.
            Text(
                text = stringResource(R.string.tab_browse), modifier = Modifier
                    .statusBarsPadding()
                    .padding(top = 16.dp, bottom = 4.dp),
                style = heading(if (Device.isTV()) 34.sp else 28.sp)
            )
        }) as @Composable LazyGridItemScope.() -> Unit

    internal val lambda_2: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        -833127667,
        false,
        @Composable fun LazyItemScope.() {
            // "newsw" keys the remembered load, so a different key starts a separate load and
            // cache for this row.
            StationRowSection(stringResource(R.string.news_worldwide), rememberLoad("newsw") {
                // A null second argument leaves the tag search unrestricted, matching the
                // worldwide label.
                RadioBrowser.byTag("news", null)
            }, onSeeAll = { Nav.grid(GridSource.Tag("news", null)) })
        }) as @Composable LazyItemScope.() -> Unit
}
