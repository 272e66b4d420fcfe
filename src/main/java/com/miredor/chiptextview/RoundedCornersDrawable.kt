package com.miredor.chiptextview

import android.annotation.TargetApi
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build

/**
 * Clips any drawable to a pill shape. The wrapped drawable renders into an offscreen bitmap of the
 * bounds' size, and that bitmap is used as the shader fill of a round rect.
 */
class RoundedCornersDrawable(val drawable: Drawable) : Drawable(), Drawable.Callback {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val chipRect = RectF()
    private val maskCanvas = Canvas()

    private var shader: BitmapShader? = null
    private var maskBitmap: Bitmap? = null

    init {
        // The wrapped drawable reports invalidation and scheduling here, and the overrides below
        // forward it to this drawable's own callback.
        drawable.callback = this
    }

    override fun draw(canvas: Canvas) {
        val cornerRadius = chipRect.height() / 2

        // The mask is cleared and redrawn on every draw, so the wrapped drawable's state and
        // animation changes show through, translucent ones too.
        maskBitmap?.eraseColor(Color.TRANSPARENT)
        drawable.draw(maskCanvas)
        canvas.drawRoundRect(chipRect, cornerRadius, cornerRadius, paint)
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        chipRect.set(bounds)
        drawable.bounds = bounds
        initShader(bounds)
    }

    private fun initShader(bounds: Rect) {
        // A fresh bitmap sized to the bounds is allocated on every bounds change. It holds the
        // bounds' area alone, so it is drawn into and sampled at the bounds' offset. Empty bounds
        // still get a 1x1 bitmap, as a bitmap can't be empty; the empty pill shows none of it.
        val bitmap = Bitmap.createBitmap(maxOf(bounds.width(), 1), maxOf(bounds.height(), 1), Bitmap.Config.ARGB_8888)
        val offset = Matrix().apply { setTranslate(bounds.left.toFloat(), bounds.top.toFloat()) }
        shader = BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT).apply { setLocalMatrix(offset) }
        paint.shader = shader
        maskCanvas.setBitmap(bitmap)
        maskCanvas.translate(-bounds.left.toFloat(), -bounds.top.toFloat())
        maskBitmap = bitmap
    }

    override fun setAlpha(alpha: Int) {
        drawable.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        drawable.colorFilter = colorFilter
    }

    override fun getOpacity(): Int = resolveOpacity(PixelFormat.TRANSLUCENT, drawable.opacity)

    override fun isStateful(): Boolean = drawable.isStateful

    override fun setState(stateSet: IntArray): Boolean {
        return drawable.setState(stateSet)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun setHotspot(x: Float, y: Float) {
        drawable.setHotspot(x, y)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun setHotspotBounds(left: Int, top: Int, right: Int, bottom: Int) {
        drawable.setHotspotBounds(left, top, right, bottom)
    }

    override fun unscheduleDrawable(who: Drawable, what: Runnable) {
        unscheduleSelf(what);
    }

    override fun invalidateDrawable(who: Drawable) {
        invalidateSelf();
    }

    override fun scheduleDrawable(who: Drawable, what: Runnable, time: Long) {
        scheduleSelf(what, time);
    }
}
