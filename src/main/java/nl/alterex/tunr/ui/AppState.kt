package nl.alterex.tunr.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.alterex.tunr.data.Station
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.focus.FocusRequester
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import nl.alterex.tunr.Device

/** Cross-screen UI state. */
object AppState {
    enum class Stage { SPLASH, COUNTRY, MAIN }

    var stage by mutableStateOf(Stage.SPLASH)
    var tab by mutableStateOf(Tab.DISCOVER)
    var showPlayer by mutableStateOf(false)
    // TV: whether keyboard focus is on the left icon rail
    var railFocused by mutableStateOf(false)
    // Station the map should focus on, if any
    var mapFocus by mutableStateOf<Station?>(null)

    /**
     * Invoked by code outside this object; nothing here calls it.
     */
    var onReachedMain: (() -> Unit)? = null

    /** (Re)start the app from the first screen. */
    fun resetForLaunch() {
        stage = Stage.SPLASH
        tab = Tab.DISCOVER
        showPlayer = false
        // Clears back navigation so a relaunch starts with no screens stacked above the first one.
        Nav.clear()
    }
}

/**
 * Requests focus on the returned requester when the screen appears, retrying a few
 * times until the request succeeds. Re-runs when [key] or [enabled] changes.
 */
@Composable
fun rememberInitialFocus(
    enabled: Boolean = Device.isTV(),
    key: Any? = Unit,
): FocusRequester {
    val requester = remember { FocusRequester() }
    LaunchedEffect(key, enabled) {
        if (!enabled) return@LaunchedEffect
        // Ten tries spaced 90 ms apart give the layout just under a second to attach the focus
        // target.
        repeat(10) {
            // Don't take focus away from the icon rail on a top-level screen.
            if (AppState.railFocused && Nav.stack.isEmpty()) return@LaunchedEffect
            delay(90L)
            // A failed request (for example, the node is not attached yet) is treated as "not
            // yet", so the loop waits and tries again.
            val focused = kotlin.runCatching { requester.requestFocus() }.isSuccess
            if (focused) return@LaunchedEffect
        }
    }
    return requester
}

/**
 * Runs [block] whenever [keys] change and exposes its result as a [LoadState];
 * retrying re-runs the block without changing the keys.
 */
@Composable
fun <T> rememberLoad(
    vararg keys: Any?,
    block: suspend () -> T,
): LoadState<T> {
    var attempt by remember { mutableIntStateOf(0) }
    // Keyed on keys, so new keys start again at Loading, while retries reuse the same holder.
    val state = remember(*keys) { mutableStateOf<Load<T>>(Load.Loading) }
    val current = rememberUpdatedState(block)

    LaunchedEffect(*keys, attempt) {
        // Keep content that already loaded, unless this is a retry.
        if (state.value !is Load.Ok || attempt > 0) state.value = Load.Loading
        state.value =
            try {
                Load.Ok(current.value())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Load.Failed(e)
            }
    }

    // Bumping the attempt counter relaunches the effect with unchanged keys.
    return LoadState(state.value) { attempt++ }
}
