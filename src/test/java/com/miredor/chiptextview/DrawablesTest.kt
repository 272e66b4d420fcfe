/*
 * Checks the two pill drawables on their own: each is drawn into a 120 by 60 bitmap at bounds (10,
 * 10, 110, 50), and fixed pixels are probed. assertPill samples points inside the pill and points
 * outside it, including the corners that a rounded shape leaves empty.
 * assertPillTakesAlphaAndColorFilter also requires that alpha and the colour filter reach the
 * fill.
 */
package com.miredor.chiptextview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DrawablesTest {

    /** Draws [drawable] with bounds (10, 10, 110, 50) into a 120x60 bitmap. */
    private fun render(drawable: Drawable) = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888).also {
        drawable.setBounds(10, 10, 110, 50)
        drawable.draw(Canvas(it))
    }

    private fun assertPill(color: Int, bitmap: Bitmap) {
        // The centre and points 2 to 3 px inside each edge must show the colour.
        for ((x, y) in listOf(60 to 30, 12 to 30, 107 to 30, 60 to 12, 60 to 47)) {
            assertEquals(color, bitmap.getPixel(x, y))
        }
        // Points left of, right of and below the bounds must stay transparent, as must the corners
        // (11, 11) and (108, 48), which a square fill would cover.
        for ((x, y) in listOf(5 to 30, 11 to 11, 108 to 48, 115 to 30, 60 to 55)) {
            assertEquals(0, bitmap.getPixel(x, y))
        }
    }

    /** The pill shows [color], then half of it under alpha 0x80, then the colour filter's. */
    private fun assertPillTakesAlphaAndColorFilter(drawable: Drawable, color: Int) {
        assertPill(color, render(drawable))
        // Over a transparent bitmap, alpha 0x80 must leave exactly 0x80 in the pixel's alpha.
        drawable.alpha = 0x80
        assertEquals(0x80, Color.alpha(render(drawable).getPixel(60, 30)))
        drawable.alpha = 0xFF
        drawable.colorFilter = PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN)
        assertPill(Color.GREEN, render(drawable))
    }

    @Test
    fun roundedCornersDrawableClipsWrappedDrawableToPillWhereverBoundsLie() {
        val drawable = RoundedCornersDrawable(ColorDrawable(Color.BLUE))
        drawable.setBounds(0, 0, 100, 40)
        // render() moves the bounds to (10, 10, 110, 50), so the clip must follow the current
        // bounds rather than the first ones.
        assertPillTakesAlphaAndColorFilter(drawable, Color.BLUE)
        // Empty bounds drawn on a Canvas with no bitmap must not throw.
        drawable.setBounds(0, 0, 0, 0)
        drawable.draw(Canvas())

        // As a view's background it takes the view's pressed state.
        val background = RoundedCornersDrawable(StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.BLUE))
        })
        // Setting pressed on the host view must reach the wrapped StateListDrawable through the
        // wrapper.
        View(RuntimeEnvironment.getApplication()).apply { this.background = background; isPressed = true }
        assertPill(Color.BLUE, render(background))
    }

    @Test
    fun chipBackgroundDrawableFillsPillWithItsColor() {
        assertPillTakesAlphaAndColorFilter(ChipBackgroundDrawable(Color.RED), Color.RED)
    }
}
