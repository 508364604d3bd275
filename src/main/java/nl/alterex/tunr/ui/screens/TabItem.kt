/*
 * Pairs a Tab with its string-resource label id and vector icon.
 */
package nl.alterex.tunr.ui.screens

import androidx.annotation.StringRes
import androidx.compose.ui.graphics.vector.ImageVector
import nl.alterex.tunr.ui.Tab

internal data class TabItem(
    val tab: Tab,
    @StringRes val label: Int,
    val icon: ImageVector,
)
