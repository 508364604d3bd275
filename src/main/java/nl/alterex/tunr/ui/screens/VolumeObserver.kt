package nl.alterex.tunr.ui.screens

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import androidx.compose.runtime.MutableFloatState

/** Keeps the volume slider in sync when the music stream volume changes
 *  elsewhere. */
internal class VolumeObserver(
    private val audio: AudioManager, private val max: Int,
    private val volumeState: MutableFloatState, handler: Handler,
) : ContentObserver(handler) {
    override fun onChange(selfChange: Boolean) {
        // Maps the stream volume to 0..1; with max 15 and volume 6 the slider reads 0.4. A max of
        // zero would give NaN or infinity.
        volumeState.floatValue = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() / max
    }
}
