/*
 * Draws a cluster pin on a Canvas in three layers: a radial glow whose alpha fades to zero at the
 * bounds' inscribed circle, a solid gradient disc at 68% of that radius, and the station count
 * centred in bold white. The count sets the intrinsic size, but draw scales everything from the
 * current bounds. Alpha and colour filter reach only the disc paint, not the glow or the label.
 */
package nl.alterex.tunr.ui.screens

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable

// Cluster pin drawn natively: a glowing gradient disc with the station count in it.
class ClusterDrawable(private val count: Int, private val density: Float) : Drawable() {
    /**
     * The tiers are 34, 42 and 50 dp. For example, a count of 7 at density 2 gives 68 px, and a
     * count of 250 gives 100 px.
     */
    private val sizePx = ((if (count < 10) 34 else if (count < 100) 42 else 50) * density).toInt()
    private val glow = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = android.graphics.Color.WHITE
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }
    override fun draw(canvas: Canvas) {
        val b = bounds
        val cx = b.exactCenterX(); val cy = b.exactCenterY()
        val r = minOf(b.width(), b.height()) / 2f
        glow.shader = RadialGradient(
            cx, cy, r,
            intArrayOf(withAlpha(0xFFFF5A1F.toInt(), 0x78), withAlpha(0xFFFF5A1F.toInt(), 0x00)),
            null, Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, r, glow)
        val disc = r * 0.68f
        fill.shader = LinearGradient(
            cx - disc, cy - disc, cx + disc, cy + disc,
            0xFFFF5A1F.toInt(), 0xFFFFB020.toInt(), Shader.TileMode.CLAMP,
        )
        canvas.drawCircle(cx, cy, disc, fill)
        // "k" labels get smaller text so the extra character fits inside the disc.
        text.textSize = disc * if (count >= 1000) 0.62f else 0.8f
        // Integer division truncates, so 2499 shows "2k".
        val label = if (count >= 1000) "${count / 1000}k" else count.toString()
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centres the glyphs vertically on cy.
        canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text)
    }
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    override fun setAlpha(alpha: Int) { fill.alpha = alpha }
    override fun setColorFilter(colorFilter: ColorFilter?) { fill.colorFilter = colorFilter }
    override fun getIntrinsicWidth(): Int = sizePx
    override fun getIntrinsicHeight(): Int = sizePx
}
