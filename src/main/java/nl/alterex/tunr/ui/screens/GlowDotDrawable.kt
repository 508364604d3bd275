/*
 * Draws a round marker: a radial glow in the core color that fades to transparent, a solid core
 * dot on top, and, while playing, a stroked ring on the core's edge. Both circles are centered in
 * the bounds and sized from the shorter side. Only when playing does the public pulse value change
 * the glow's radius and opacity. Setting pulse does not redraw, so a caller animating it has to
 * invalidate. Alpha and color filter reach only the core dot.
 */
package nl.alterex.tunr.ui.screens

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import kotlin.math.min

class GlowDotDrawable(
    private val sizePx: Int,
    private val core: Int = -42465,
    private val playing: Boolean = false,
) : Drawable() {
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = core }
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = -1
        style = Paint.Style.STROKE
    }

    var pulse = 0f

    override fun setAlpha(
        alpha: Int,
    ) {
        this@GlowDotDrawable.dot.alpha = alpha
    }

    override fun setColorFilter(
        colorFilter: ColorFilter?,
    ) {
        this@GlowDotDrawable.dot.colorFilter = colorFilter
    }

    /**
     * Translucent, because the glow fades to transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    override fun getIntrinsicWidth(): Int = this@GlowDotDrawable.sizePx

    override fun getIntrinsicHeight(): Int = this@GlowDotDrawable.sizePx

    override fun draw(
        canvas: Canvas,
    ) {
        val b = getBounds()
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        val maxR = min(b.width(), b.height()) / 2f
        // For pulse 0..1 the glow radius runs from 0.65×maxR to maxR, and the center alpha below
        // drops from 200 to 80.
        val glowR = if (this@GlowDotDrawable.playing) maxR * (0.65f + 0.35f * (this@GlowDotDrawable.pulse)) else maxR

        // A new gradient is built on each draw. The radius is clamped to at least 1 because
        // RadialGradient rejects a radius of zero or less. The stops place the center alpha at 0,
        // alpha 40 at 45% and full transparency at the edge.
        this@GlowDotDrawable.glow.shader = RadialGradient(
            cx, cy, glowR.coerceAtLeast(1f),
            intArrayOf(
                withAlpha(this@GlowDotDrawable.core, if (this@GlowDotDrawable.playing) (200 * (1f - this@GlowDotDrawable.pulse * 0.6f)).toInt() else 150),
                withAlpha(this@GlowDotDrawable.core, 40),
                withAlpha(this@GlowDotDrawable.core, 0),
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, glowR, this@GlowDotDrawable.glow)
        // With 48px bounds, maxR is 24, so the core radius is 7.2 when playing or about 5.3
        // otherwise.
        val coreR = maxR * (if (this@GlowDotDrawable.playing) 0.30f else 0.22f)
        canvas.drawCircle(cx, cy, coreR, this@GlowDotDrawable.dot)
        if (this@GlowDotDrawable.playing) {
            // The stroke is 7% of maxR and is centered on the core's edge.
            this@GlowDotDrawable.ring.strokeWidth = maxR * 0.07f
            canvas.drawCircle(cx, cy, coreR, this@GlowDotDrawable.ring)
        }
    }
}
