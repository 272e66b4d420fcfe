/*
 * Draws a pill-shaped chip background filling the drawable's bounds in one color, with alpha and
 * color filter applied through the shared paint.
 */
package com.miredor.chiptextview

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

class ChipBackgroundDrawable(val color: Int = Color.BLACK) : Drawable() {
    private val chipRect = RectF()
    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@ChipBackgroundDrawable.color }

    override fun draw(canvas: Canvas) {
        // Re-read on every draw so bounds changes are picked up.
        chipRect.set(bounds)

        // Half the height makes both ends fully round; for example, 100x40 bounds give radius 20,
        // which yields a pill.
        val cornerRadius = chipRect.height() / 2
        canvas.drawRoundRect(chipRect, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        // Only the low 8 bits are kept, so 0x1FF becomes 0xFF.
        paint.alpha = alpha and 0xFF
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent whatever the alpha is.
     */
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
