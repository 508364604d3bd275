package nl.alterex.tunr.ui

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.alterex.tunr.AppScope
import nl.alterex.tunr.Device

/**
 * Tracks which requester currently holds focus and, on TV, restores focus to a
 * given requester.
 */
object FocusMemory {
    var current: FocusRequester? = null
        private set

    fun changed(
        r: FocusRequester,
        focused: Boolean,
    ) {
        // Losing focus clears the entry only if this requester is the current one, so a late blur
        // from an older requester leaves the newer focus in place.
        if (focused) current = r else if (current == r) current = null
    }

    fun restore(r: FocusRequester) {
        if (!Device.isTV()) return
        // Runs in AppScope, so the retries keep going after the calling composable leaves.
        AppScope.launch {
            repeat(10) {
                // Up to ten tries 80 ms apart, about 800 ms in total.
                delay(80)
                // Already focused: nothing left to do.
                if (current == r) return@launch
                runCatching { r.requestFocus() }
            }
        }
    }
}
