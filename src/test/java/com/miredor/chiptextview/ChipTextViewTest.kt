package com.miredor.chiptextview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PointF
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChipTextViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun chip(text: String? = "Chip") = ChipTextView(activity).apply {
        this.text = text
        textSize = 20f
        textColor = Color.WHITE
        chipBackgroundColor = Color.RED
    }

    private fun render(chip: ChipTextView, widthSpec: Int = 0, heightSpec: Int = 0): Bitmap {
        chip.measure(widthSpec, heightSpec)
        chip.layout(0, 0, chip.measuredWidth, chip.measuredHeight)
        return Bitmap.createBitmap(chip.width, chip.height, Bitmap.Config.ARGB_8888).also { chip.draw(Canvas(it)) }
    }

    private val layout by lazy { activity.apply { setContentView(R.layout.chips) } }

    private fun inflated(id: Int) = layout.findViewById<ChipTextView>(id)!!

    @Test
    fun inflatesWhatTheLayoutSaysAndTheDefaultStyleTheRest() {
        val full = inflated(R.id.full)
        assertEquals("Chip", full.text)
        assertEquals(20f, full.textSize)
        assertEquals(Color.WHITE, full.textColor)
        assertNotNull(full.font)
        assertEquals(Color.RED, full.chipBackgroundColor)
        assertEquals(Color.GREEN, full.strokeColor)
        assertEquals(3f, full.strokeWidth)
        assertEquals(Color.BLACK, (full.chipBackgroundDrawable!!.drawable as ColorDrawable).color)

        val plain = inflated(R.id.plain)
        assertEquals(14f, plain.textSize)
        assertEquals(Color.BLACK, plain.textColor)
    }

    @Test
    fun backgroundDrawableFillsPillAndFollowsTheChip() {
        var hotspot: PointF? = null
        val selector = object : StateListDrawable() {
            override fun setHotspot(x: Float, y: Float) {
                hotspot = PointF(x, y)
            }
        }.apply { addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(Color.BLUE)) }
        val chip = chip().apply {
            setPadding(10, 10, 10, 10)
            setChipPadding(10)
            isPressed = true
            setChipBackgroundDrawable(selector)
            drawableHotspotChanged(15f, 16f)
        }
        val pressed = render(chip)
        assertEquals(PointF(15f, 16f), hotspot)
        val pill = listOf(12 to pressed.height / 2, pressed.width / 2 to 12, pressed.width - 12 to pressed.height / 2,
                pressed.width / 2 to pressed.height - 12)
        assertEquals(pill.map { Color.BLUE }, pill.map { (x, y) -> pressed.getPixel(x, y) })

        // Released, the selector has nothing to draw and the fill shows again.
        chip.isPressed = false
        val released = render(chip)
        assertEquals(pill.map { Color.RED }, pill.map { (x, y) -> released.getPixel(x, y) })
        assertFalse(chip.isDirty)
        selector.invalidateSelf()
        assertTrue(chip.isDirty)

        val wrapper = chip.chipBackgroundDrawable!!
        chip.setChipBackgroundDrawable(null)
        assertNull(wrapper.callback)
    }
}
