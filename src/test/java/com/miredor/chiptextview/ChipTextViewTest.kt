package com.miredor.chiptextview

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChipTextViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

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
}
