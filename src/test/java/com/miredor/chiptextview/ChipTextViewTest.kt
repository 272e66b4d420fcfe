/*
 * Checks ChipTextView under Robolectric with native graphics, so sizes and pixels come from real
 * text and shape drawing. Most tests build a chip in code through chip(), which sets 20px white
 * text on a red fill. They then pass it to render(), which measures it, lays it out at the
 * measured size and draws it into a bitmap whose pixels are inspected. Other tests inflate the
 * chips layout into the activity and read back the attributes each view got. Only the text is
 * white, so whitePixels finds the glyphs.
 */
package com.miredor.chiptextview

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Outline
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextPaint
import android.view.ContextThemeWrapper
import android.view.View.MeasureSpec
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
import kotlin.math.roundToInt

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

    /**
     * A spec of 0 is UNSPECIFIED with size 0, so by default the chip takes its natural size, and
     * the bitmap's width and height equal the measured ones.
     */
    private fun render(chip: ChipTextView, widthSpec: Int = 0, heightSpec: Int = 0): Bitmap {
        chip.measure(widthSpec, heightSpec)
        chip.layout(0, 0, chip.measuredWidth, chip.measuredHeight)
        return Bitmap.createBitmap(chip.width, chip.height, Bitmap.Config.ARGB_8888).also { chip.draw(Canvas(it)) }
    }

    /**
     * Keeps every pixel exactly equal to opaque white as an (x, y) pair; anti-aliased glyph edges
     * are not exactly white and are left out.
     */
    private fun whitePixels(bitmap: Bitmap) = (0 until bitmap.width).flatMap { x -> (0 until bitmap.height).map { y -> x to y } }
        .filter { (x, y) -> bitmap.getPixel(x, y) == Color.WHITE }

    /**
     * Lazy, so only tests that inflate call setContentView, and all lookups share one inflated
     * hierarchy.
     */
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
    fun chipPaddingFallsBackFromSideToAxisToAllToZero() {
        val full = inflated(R.id.full)
        val sides = inflated(R.id.sides)
        // Each list is in the order start, end, top, bottom.
        assertEquals(listOf(12, 6, 8, 2), with(full) { listOf(chipPaddingStart, chipPaddingEnd, chipPaddingTop, chipPaddingBottom) })
        assertEquals(listOf(0, 5, 3, 4), with(sides) { listOf(chipPaddingStart, chipPaddingEnd, chipPaddingTop, chipPaddingBottom) })
    }

    @Test
    fun themeStyleWinsOverDefaultStyle() {
        // The themed context must give 30, not the default style's 14 seen on the plain view.
        assertEquals(30f, ChipTextView(ContextThemeWrapper(activity, R.style.ChipTheme)).textSize)
    }

    @Test
    fun configuresInCode() {
        val chip = chip("ii").apply {
            font = activity.resources.getFont(R.font.mono)
            strokeColor = Color.GREEN
            strokeWidth = 2f
        }
        // With the mono font, "ii" and "WW" have equal advances, so the width must not change when
        // the text does.
        val narrow = render(chip)
        chip.text = "WW"
        val plain = render(chip)
        assertEquals(narrow.width, plain.width)

        // The four-argument form adds 1 + 3 to the width and 2 + 4 to the height, so its arguments
        // pair as start, top, end, bottom.
        chip.setChipPadding(1, 2, 3, 4)
        assertEquals(listOf(plain.width + 4, plain.height + 6), render(chip).let { listOf(it.width, it.height) })
        // The axis setters overwrite both sides of each axis: 5 + 5 across and 6 + 6 down.
        chip.setChipHorizontalPadding(5)
        chip.setChipVerticalPadding(6)
        assertEquals(listOf(plain.width + 10, plain.height + 12), render(chip).let { listOf(it.width, it.height) })
        // Setting all sides to 7 and then only the end to 9 gives 7 + 9 = 16 across and 7 + 7 = 14
        // down.
        chip.setChipPadding(7)
        chip.chipPaddingEnd = 9
        val padded = render(chip)
        assertEquals(listOf(plain.width + 16, plain.height + 14), listOf(padded.width, padded.height))

        // With no view padding, the 2-wide stroke starts at x = 0, and by x = 4 the red fill
        // shows.
        assertEquals(Color.GREEN, padded.getPixel(0, padded.height / 2))
        assertEquals(Color.RED, padded.getPixel(4, padded.height / 2))
        assertTrue(whitePixels(padded).isNotEmpty())
    }

    @Test
    fun measuresTextAdvanceAndGlyphBoxPlusPaddings() {
        val chip = chip().apply {
            setPadding(1, 2, 3, 4)
            setChipPadding(5)
        }
        val paint = TextPaint().apply { textSize = 20f }
        val glyphs = Rect().also { paint.getTextBounds("Chip", 0, 4, it) }
        chip.measure(0, 0)
        // Width is the rounded text advance plus view padding 1 + 3 and chip padding 5 + 5, so 14
        // more. Height uses the tight glyph box, not the font's ascent and descent, plus 2 + 4 + 5
        // + 5 = 16.
        assertEquals(paint.measureText("Chip").roundToInt() + 14, chip.measuredWidth)
        assertEquals(glyphs.height() + 16, chip.measuredHeight)
    }

    @Test
    fun measureRules() {
        // One character with no padding is expected to measure square, at its advance width.
        val single = chip("W").apply { measure(0, 0) }
        assertEquals(single.measuredWidth, single.measuredHeight)
        assertEquals(TextPaint().apply { textSize = 20f }.measureText("W").roundToInt(), single.measuredWidth)

        // Null text measures 0 by 0 even though view and chip paddings are both set.
        val empty = chip(null).apply {
            setPadding(1, 1, 1, 1)
            setChipPadding(5)
            measure(0, 0)
        }
        assertEquals(listOf(0, 0), listOf(empty.measuredWidth, empty.measuredHeight))

        val limited = chip().apply {
            // EXACTLY 100 is taken as is, and AT_MOST 5 caps the height below the natural glyph
            // height.
            measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(5, MeasureSpec.AT_MOST))
        }
        assertEquals(listOf(100, 5), listOf(limited.measuredWidth, limited.measuredHeight))
    }

    @Test
    fun drawsPillStrokeAndCentredTextInsideViewPadding() {
        val chip = chip().apply {
            setPadding(10, 10, 10, 10)
            strokeColor = Color.GREEN
            strokeWidth = 4f
        }
        // The pill is (10, 10, 110, 50), its stroke 4 wide inside it.
        val bitmap = render(chip, MeasureSpec.makeMeasureSpec(120, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY))
        // Nothing is drawn just outside each side of the pill or at (11, 11), which lies outside
        // the rounded corner. Right and bottom bounds are exclusive, hence 110 and 50.
        for ((x, y) in listOf(9 to 30, 110 to 30, 60 to 9, 60 to 50, 11 to 11)) {
            assertEquals(0, bitmap.getPixel(x, y))
        }
        // x = 13 lies in the stroke band 10 to 13, and x = 16 lies past it on the fill.
        assertEquals(Color.GREEN, bitmap.getPixel(13, 30))
        assertEquals(Color.RED, bitmap.getPixel(16, 30))

        val white = whitePixels(bitmap)
        // The midpoint of the white bounding box, with +1 for the inclusive max edge, must lie
        // within 1.5 px of the pill centre (60, 30).
        assertEquals(60f, (white.minOf { it.first } + white.maxOf { it.first } + 1) / 2f, 1.5f)
        assertEquals(30f, (white.minOf { it.second } + white.maxOf { it.second } + 1) / 2f, 1.5f)
    }

    @Test
    fun textDecorationsAreSetAndCleared() {
        val chip = chip().apply { setChipPadding(10) }
        val plain = render(chip)
        chip.strikeThroughText()
        val struck = render(chip)
        chip.underlineText()
        val both = render(chip)
        chip.hideStrikeThroughText()
        val underlined = render(chip)
        chip.hideTextUnderline()

        // Each toggle must change the pixels, and clearing both decorations must give back exactly
        // the plain rendering.
        assertFalse(struck.sameAs(plain))
        assertFalse(both.sameAs(struck))
        assertFalse(underlined.sameAs(both))
        assertFalse(underlined.sameAs(plain))
        assertTrue(render(chip).sameAs(plain))
    }

    @Test
    fun backgroundDrawableFillsPillAndFollowsTheChip() {
        var hotspot: PointF? = null
        // Records the hotspot that the chip passes on to its background drawable.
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
        // The hotspot set on the view before drawing reaches the selector unchanged.
        assertEquals(PointF(15f, 16f), hotspot)
        // These points sit 2 px inside each edge of the pill, which runs from (10, 10) to (width -
        // 10, height - 10).
        val pill = listOf(12 to pressed.height / 2, pressed.width / 2 to 12, pressed.width - 12 to pressed.height / 2,
                pressed.width / 2 to pressed.height - 12)
        assertEquals(pill.map { Color.BLUE }, pill.map { (x, y) -> pressed.getPixel(x, y) })

        // Released, the selector has nothing to draw and the fill shows again.
        chip.isPressed = false
        val released = render(chip)
        assertEquals(pill.map { Color.RED }, pill.map { (x, y) -> released.getPixel(x, y) })
        // Drawing clears the dirty flag; invalidating the inner selector must dirty the chip
        // again, so invalidation passes through the wrapper to the view.
        assertFalse(chip.isDirty)
        selector.invalidateSelf()
        assertTrue(chip.isDirty)

        // chipBackgroundDrawable is the wrapper around the selector, and removing the background
        // must detach it by clearing its callback.
        val wrapper = chip.chipBackgroundDrawable!!
        chip.setChipBackgroundDrawable(null)
        assertNull(wrapper.callback)
    }

    @Test
    fun outlineIsThePaddedPill() {
        val chip = chip().apply {
            setPadding(1, 2, 3, 4)
            layout(0, 0, 100, 40)
        }
        val outline = Outline().also { chip.outlineProvider.getOutline(chip, it) }
        // Padding 1, 2, 3, 4 on 100 x 40 leaves (1, 2, 97, 36), which is 34 high, so the corner
        // radius is half of that, 17.
        assertEquals(Rect(1, 2, 97, 36), Rect().also { outline.getRect(it) })
        assertEquals(17f, outline.radius)
    }
}
