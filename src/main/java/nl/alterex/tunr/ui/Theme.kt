package nl.alterex.tunr.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

// Palet
object T {
    // Achtergrond- en tekstkleuren
    val bg = Color(0xFF0A0A0C)
    val surface = Color(0xFF16161A)
    val elevated = Color(0xFF202026)
    val stroke = Color(0x14FFFFFF)
    val text = Color.White
    val secondary = Color(0xFFA8A8B3)

    // Accentkleuren
    val accent = Color(0xFFFF5A1F)
    val accent2 = Color(0xFFFFB020)
    val live = Color(0xFFFF3B30)

    // Verloopparen voor stations
    val palettes: List<Pair<Color, Color>> = listOf(
        Pair(Color(0xFFFF5A1F), Color(0xFFFFB020)),
        Pair(Color(0xFF7C3AED), Color(0xFFDB2777)),
        Pair(Color(0xFF0EA5E9), Color(0xFF22D3EE)),
        Pair(Color(0xFF10B981), Color(0xFF84CC16)),
        Pair(Color(0xFFF43F5E), Color(0xFFFB923C)),
        Pair(Color(0xFF6366F1), Color(0xFF06B6D4)),
        Pair(Color(0xFFEAB308), Color(0xFFF97316)),
        Pair(Color(0xFF14B8A6), Color(0xFF3B82F6))
    )

    /**
     * The getter builds a new Brush on every access.
     */
    val accentBrush: Brush get() = Brush.linearGradient(listOf(accent, accent2))
    val accentHorizontal: Brush get() = Brush.horizontalGradient(listOf(accent, accent2))

    // Kiest een vast verloopaar op basis van een hash van de genormaliseerde naam
    fun palette(name: String): Pair<Color, Color> {
        // Trimming and lowercasing make names that differ only in case or outer spaces map to the
        // same pair.
        val key = name.trim().lowercase()
        var acc = 0
        // Masking after each step keeps acc non-negative, so the modulo below is always a valid
        // index. Example: "ab" gives 97, then 97*31+98=3105, and 3105 % 8 = 1 picks the second
        // pair. An empty name gives 0, the first pair.
        for (c in key) acc = (acc * 31 + c.code) and 0x7FFFFFFF
        return palettes[acc % palettes.size]
    }

    fun paletteBrush(name: String): Brush {
        val (a, b) = palette(name)
        return Brush.linearGradient(listOf(a, b))
    }

    fun paletteBrush(index: Int): Brush {
        // The double modulo wraps negative indexes too: -1 gives ((-1 % 8) + 8) % 8 = 7.
        val (a, b) = palettes[((index % palettes.size) + palettes.size) % palettes.size]
        return Brush.linearGradient(listOf(a, b))
    }
}
