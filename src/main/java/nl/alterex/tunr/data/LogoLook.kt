package nl.alterex.tunr.data

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * What we learned about a station logo.
 *
 * [pixelWidth]/[pixelHeight] decide how the logo is framed (cover-crop vs.
 * centered inset). [background] is the container color, taken from the logo's
 * own opaque border when it has one, so the padding around it blends in.
 */
data class LogoLook(val pixelWidth: Int, val pixelHeight: Int, val background: Int) {

    /** Smaller side of the logo's native pixels. */
    val minSide: Int get() = min(pixelWidth, pixelHeight)
    /** Larger side of the logo's native pixels. */
    val maxSide: Int get() = max(pixelWidth, pixelHeight)

    /**
     * "Is this logo genuinely large": its smaller native side is at least 75% of
     * [tilePx] (the tile box it is displayed in), or at least 160 px. A logo that
     * fails this gate takes the small path instead of cover-fill (which would
     * upscale it blurrily).
     */
    fun isLarge(tilePx: Float): Boolean = minSide >= tilePx * 0.75f || minSide >= 160

    /**
     * Largest box side a *small* logo may span, in px: 62% of [tilePx], capped at
     * 2x its own larger native side so a tiny source is not upscaled too far,
     * with a 1 px floor.
     */
    fun smallBox(tilePx: Float): Float = max(1f, min(maxSide * 2f, tilePx * 0.62f))

    companion object {
        // Keyed by URL; nothing in this class ever removes entries.
        private val cache = ConcurrentHashMap<String, LogoLook>()

        /** Dark background used behind light, low-saturation logos. */
        const val SURFACE: Int = 0xFF16161A.toInt()
        /** Default background. */
        const val WHITE: Int = 0xFFFFFFFF.toInt()

        // Null until of has analyzed this URL.
        fun cached(url: String): LogoLook? = cache[url]

        /** The cached look for [url], analyzing [bitmap] on first use. */
        fun of(url: String, bitmap: Bitmap): LogoLook =
            cache[url] ?: analyze(bitmap).also { cache[url] = it }

        /** A software (non-hardware) view of [bitmap]; returns the original if already software. */
        fun software(bitmap: Bitmap): Bitmap =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                bitmap.config == Bitmap.Config.HARDWARE
            ) bitmap.copy(Bitmap.Config.ARGB_8888, false) ?: bitmap
            else bitmap

        fun analyze(bitmap: Bitmap): LogoLook {
            val w = bitmap.width
            val h = bitmap.height
            val bg: Int = try {
                // getPixels needs a software bitmap; sample a software copy only.
                val bmp = software(bitmap)
                // A 24x24 sample has 92 border pixels, so the opaque test below needs at least 69
                // of them.
                val size = 24
                val scaled = Bitmap.createScaledBitmap(bmp, size, size, true)
                val px = IntArray(size * size)
                scaled.getPixels(px, 0, size, 0, 0, size, size)
                var r = 0f; var g = 0f; var b = 0f; var counted = 0; var opaque = 0
                var total = 0; var fgLight = 0
                for (y in 0 until size) for (x in 0 until size) {
                    val c = px[y * size + x]
                    // ushr keeps the alpha byte positive.
                    val a = ((c ushr 24) and 0xFF) / 255f
                    val rr = ((c shr 16) and 0xFF) / 255f
                    val gg = ((c shr 8) and 0xFF) / 255f
                    val bb = (c and 0xFF) / 255f
                    if (x == 0 || y == 0 || x == size - 1 || y == size - 1) {
                        counted++
                        if (a >= 0.9f) {
                            opaque++; r += rr; g += gg; b += bb
                        }
                    }
                    // Light ink: bright and low-saturation (near-white or light gray).
                    if (a >= 0.5f) {
                        total++
                        val mx = max(rr, max(gg, bb)); val mn = min(rr, min(gg, bb))
                        // Rec. 709 luma weights. For example, (0.9, 0.9, 0.85) gives luma 0.896
                        // and spread 0.05, which counts as light ink.
                        val luma = 0.2126f * rr + 0.7152f * gg + 0.0722f * bb
                        if (luma > 0.78f && (mx - mn) < 0.20f) fgLight++
                    }
                }
                // The border is averaged only when at least 75% of it is opaque, so the padding
                // matches a solid frame.
                if (counted > 0 && opaque >= counted * 0.75f) {
                    (0xFF shl 24) or
                        ((r / opaque * 255f).roundToInt().coerceIn(0, 255) shl 16) or
                        ((g / opaque * 255f).roundToInt().coerceIn(0, 255) shl 8) or
                        (b / opaque * 255f).roundToInt().coerceIn(0, 255)
                } else if (total > 0 && fgLight > total * 0.60f) {
                    // More than 60% light ink on a transparent border would vanish on white.
                    SURFACE
                } else {
                    WHITE
                }
            } catch (_: Throwable) {
                // Any failure while sampling falls back to WHITE; the dimensions are still
                // recorded.
                WHITE
            }
            return LogoLook(w, h, bg)
        }

    }

    /**
     * Draws [bitmap] into a square canvas of [side] px filled with [background]:
     * cover-crop for large logos, centered inset for small ones.
     */
    fun compose(bitmap: Bitmap, side: Int): Bitmap {
        // A software Canvas cannot draw hardware bitmaps.
        val sw = software(bitmap)
        val out = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        canvas.drawColor(background)
        val box = side.toFloat()
        // The floor of 1 avoids dividing by zero for empty bitmaps.
        val iw = sw.width.coerceAtLeast(1)
        val ih = sw.height.coerceAtLeast(1)
        // large = cover-crop, small = centered inset.
        val scale = if (isLarge(box)) maxOf(box / iw, box / ih)
        else minOf(smallBox(box) / iw, smallBox(box) / ih)
        // With side 200, a 100x50 logo is small: the box is min(200, 124) = 124 and the scale is
        // 1.24, giving 124x62. A 400x200 logo is large: the scale is 1.0 and the sides are
        // cropped.
        val dw = iw * scale
        val dh = ih * scale
        // In cover mode dst can extend past the canvas, and the canvas clips the overflow.
        val dst = RectF((box - dw) / 2f, (box - dh) / 2f, (box + dw) / 2f, (box + dh) / 2f)
        canvas.drawBitmap(sw, Rect(0, 0, sw.width, sw.height), dst, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG))
        return out
    }

}
