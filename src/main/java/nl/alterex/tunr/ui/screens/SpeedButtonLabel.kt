/*
 * Shows one speed option as text, tinted with the accent color and made bold when its value equals
 * the current speed.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import nl.alterex.tunr.ui.T
import nl.alterex.tunr.ui.speedLabel

/** Label of one speed option; the currently active speed is highlighted. */
internal class SpeedButtonLabel(
    private val v: Float,
    private val speedDelegate: State<Float>,
) {
    @Composable
    operator fun invoke() {
        // Reading speedDelegate.value during composition subscribes to the state, so the highlight
        // updates when the speed changes. The match uses exact float equality.
        Text(
            text = speedLabel(v),
            color = if (v == speedDelegate.value) T.accent else T.text,
            fontWeight = if (v == speedDelegate.value) FontWeight.Bold else FontWeight.Normal,
        )
    }
}
