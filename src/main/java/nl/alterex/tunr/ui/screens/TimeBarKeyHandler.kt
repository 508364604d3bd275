/*
 * Maps D-pad keys on the time bar to RadioController skip and play-toggle calls. It returns true
 * only for keys it handles, so other keys propagate.
 */
package nl.alterex.tunr.ui.screens

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import nl.alterex.tunr.player.RadioController

/** D-pad seek: ←/→ jump the timeline, center/enter toggles play. */
internal val timeBarKeyHandler = fun(ev: KeyEvent): Boolean {
    // Key-up events fall through unconsumed, so each press fires one action rather than two.
    if (ev.type != KeyEventType.KeyDown) return false
    return when (ev.key) {
        Key.DirectionLeft -> {
            RadioController.skipBack(); true
        }
        Key.DirectionRight -> {
            RadioController.skipForward(); true
        }
        Key.DirectionCenter, Key.Enter -> {
            RadioController.togglePlay(); true
        }
        else -> false
    }
}
