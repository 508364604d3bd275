package nl.alterex.tunr.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

/** Unregisters the volume observer when the effect is disposed. */
internal class ObserverDisposer(
    private val context: Context, private val observer: VolumeObserver,
) : DisposableEffectResult {
    /**
     * Must use the same observer instance that was registered, or it stays registered after
     * disposal.
     */
    override fun dispose() { context.contentResolver.unregisterContentObserver(observer) }
}
