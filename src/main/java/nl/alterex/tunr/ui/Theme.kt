/*
 * Provides the app's dark look: a shared palette object, a Material theme built from it, a heading
 * text style, and two modifiers that enlarge and outline focused elements. Station artwork gets a
 * gradient picked either from a hash of the station name or from a list index. Both modifiers keep
 * a per-element focused flag that drives an animated scale and a border. tvClickable also reports
 * its own focus changes to FocusMemory and hides the press ripple on TV.
 */
package nl.alterex.tunr.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.border
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.composed
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.combinedClickable
import nl.alterex.tunr.Device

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
     * These getters build a new Brush on every read rather than caching one.
     */
    val accentBrush: Brush get() = Brush.linearGradient(listOf(accent, accent2))
    val accentHorizontal: Brush get() = Brush.horizontalGradient(listOf(accent, accent2))

    // Kiest een vast verloopaar op basis van een hash van de genormaliseerde naam
    fun palette(name: String): Pair<Color, Color> {
        // Trimming and lowercasing make " Jazz " and "jazz" get the same pair.
        val key = name.trim().lowercase()
        var acc = 0
        // Masking after each step keeps acc non-negative, so the modulo below never yields a
        // negative index. For "ab", acc goes from 97 to 97*31+98 = 3105, and 3105 % 8 = 1 picks
        // the second pair. An empty name gives 0, which picks the first pair.
        for (c in key) acc = (acc * 31 + c.code) and 0x7FFFFFFF
        return palettes[acc % palettes.size]
    }

    fun paletteBrush(name: String): Brush {
        val (a, b) = palette(name)
        return Brush.linearGradient(listOf(a, b))
    }

    fun paletteBrush(index: Int): Brush {
        // The double modulo also maps negative indices into range. For example, -1 gives (-1 % 8 +
        // 8) % 8 = 7, the last pair.
        val (a, b) = palettes[((index % palettes.size) + palettes.size) % palettes.size]
        return Brush.linearGradient(listOf(a, b))
    }
}

@Composable
fun isWide() = if (!Device.isTV()) LocalConfiguration.current.screenWidthDp >= 600 else true

@Composable
fun TunrTheme(content: @Composable () -> Unit) {
    // Starts from the default typography and changes only the four heading and title styles to
    // Black weight.
    val base = Typography()
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = T.accent,
            onPrimary = Color.White,
            secondary = T.accent2,
            onSecondary = Color.Black,
            background = T.bg,
            onBackground = T.text,
            surface = T.surface,
            onSurface = T.text,
            surfaceVariant = T.elevated,
            onSurfaceVariant = T.secondary,
            error = T.live,
            outline = T.stroke,
            outlineVariant = T.stroke,
            surfaceContainer = T.surface,
            surfaceContainerHigh = T.elevated,
            surfaceContainerHighest = T.elevated,
        ),
        typography = base.copy(
            headlineLarge = base.headlineLarge.copy(fontWeight = FontWeight.Black),
            headlineMedium = base.headlineMedium.copy(fontWeight = FontWeight.Black),
            headlineSmall = base.headlineSmall.copy(fontWeight = FontWeight.Black),
            titleLarge = base.titleLarge.copy(fontWeight = FontWeight.Black),
        ),
        content = content,
    )
}

/**
 * Slightly negative letter spacing tightens Black-weight headings; color defaults to T.text.
 */
fun heading(size: TextUnit, color: Color = T.text) = TextStyle(
    color = color, fontSize = size, fontWeight = FontWeight.Black, letterSpacing = (-0.2).sp,
)

/**
 * composed gives every element its own focused state and animation. Focus counts when the element
 * itself or any descendant has it.
 */
fun Modifier.tvFocus(shape: Shape = RoundedCornerShape(14.dp), scale: Float = 1.08f): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val s by animateFloatAsState(if (focused) scale else 1f, spring(stiffness = 520f, dampingRatio = 0.75f), label = "tvFocus")
    // This adds no focus target of its own, so focused only changes if the element is made
    // focusable by other modifiers or children.
    this.onFocusChanged { focused = it.isFocused || it.hasFocus }
        .graphicsLayer { scaleX = s; scaleY = s }
        .then(
            if (focused)
                // Fokusrahmen: weiße Linie über einem schwarzen Schatten.
                Modifier
                    .shadow(18.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
                    .border(3.dp, Color.White, shape)
            else Modifier
        )
}

fun Modifier.tvClickable(
    shape: Shape = RoundedCornerShape(14.dp),
    scale: Float = 1.08f,
    focusRequester: FocusRequester? = null,
    role: Role = Role.Button,
    enabled: Boolean = true,
    onLongClick: (() -> Unit)? = null,
    onClick: () -> Unit
): Modifier = composed {
    // Unlike tvFocus, only direct focus counts here, so a focused child does not enlarge this
    // element.
    var focused by remember { mutableStateOf(false) }
    // The internal requester is always attached so FocusMemory has a handle to refocus this
    // element; a caller's requester is attached alongside it, not instead of it.
    val fr = remember { FocusRequester() }
    val s by animateFloatAsState(
        if (focused) scale else 1f, spring(stiffness = 520f, dampingRatio = 0.75f), label = "tvClick"
    )
    val onTv = Device.isTV()
    this.then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .focusRequester(fr)
        .onFocusChanged { focused = it.isFocused
            FocusMemory.changed(fr, it.isFocused) }
        .graphicsLayer { scaleX = s; scaleY = s }
        // Auf TV: weiße Linie + Schatten; sonst eine dünnere,
        // halbtransparente weiße Linie.
        .then(
            if (!focused) Modifier
            else if (onTv) Modifier
                .shadow(18.dp, shape)
                .border(3.dp, Color.White, shape)
            else Modifier.border(2.dp, Color.White.copy(alpha = 0.8f), shape)
        )
        .clip(shape)
        .combinedClickable(
            interactionSource = remember { MutableInteractionSource() },
            indication = if (onTv) null else LocalIndication.current,
            enabled = enabled,
            role = role,
            onLongClick = onLongClick,
            onClick = onClick,
        )
}
