package nl.alterex.tunr.player

import android.media.MediaFormat
import androidx.media3.common.MimeTypes
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Robolectric has no real MediaCodec. [install] registers an audio/mpeg decoder with Robolectric's
 * shadows that turns each MP3 frame into the 16-bit PCM silence it stands for (the stand-ins'
 * MP3s are silent), so ExoPlayer's MediaCodecAudioRenderer plays into Robolectric's AudioTrack at
 * the media's own pace. Robolectric drops codecs after each test: install again before each one.
 */
object Decoders {
    private const val NAME = "tunr.test.mp3"

    fun install() {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_MPEG) }
        val caps = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setCapabilities(caps).build())
        // Input and output buffers of 150 000 bytes each, well above one frame's 4 608 bytes of
        // PCM.
        ShadowMediaCodec.addDecoder(NAME, ShadowMediaCodec.CodecConfig(150_000, 150_000) { input, output ->
            // An MPEG-1 Layer III frame holds 1152 samples a channel; channel mode 3 (top bits of
            // the header's fourth byte) is mono.
            if (input.remaining() >= 4) {
                // Both top bits set (0xC0) is mono. A stereo frame gives 1152 × 2 bytes × 2
                // channels = 4 608 bytes of silence.
                val channels = if (input.get(input.position() + 3).toInt() and 0xC0 == 0xC0) 1 else 2
                output.put(ByteArray(1152 * 2 * channels))
            }
        })
    }
}
