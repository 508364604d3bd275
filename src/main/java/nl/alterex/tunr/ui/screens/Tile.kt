/*
 * Bundles a title, icon, palette and no-argument callback as one value.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class Tile(
    val title: Int,
    val icon: ImageVector,
    val palette: Int,
    val action: () -> Unit,
)
