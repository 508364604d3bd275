/*
 * Sets the alpha byte of an ARGB color int, clamping alpha to 0..255.
 */
package nl.alterex.tunr.ui.screens

import kotlin.ranges.coerceIn

private const val ACCENT = -42465
private const val ACCENT2 = -20448

internal fun withAlpha(color: Int, alpha: Int): Int =
    (alpha.coerceIn(0, 255) shl 24) or (color and 0x00FFFFFF)
