/*
 * Draws one line of text centred inside a pill-shaped chip that can have a fill colour, a wrapped
 * background drawable and a stroke. Properties that change the size call requestLayout, while
 * colour and stroke changes only call invalidate. onMeasure sizes the view from the text bounds
 * plus the view padding and the chip padding. onDraw recomputes the chip rectangle from the
 * current size, then paints fill, drawable, stroke and text in that order, so each layer covers
 * the earlier ones. The background drawable is wrapped in RoundedCornersDrawable and kept in step
 * with the view's drawable state, its hotspot and its invalidation callbacks.
 */
package com.miredor.chiptextview

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.TextPaint
import android.util.AttributeSet
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Custom implementation of [View] that draws whole view as a "chip".
 */
open class ChipTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                  defStyleAttr: Int = R.attr.chipTextViewStyle) :
        View(context, attrs, defStyleAttr) {

    /**
     * Shared by the fill and the stroke, and it also stores strokeWidth; each draw step sets its
     * own colour and style before using it.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Scratch rectangle for text bounds, reused by both onMeasure and drawText.
     */
    private val textMeasuringRect = Rect()
    /**
     * Chip area in float coordinates; it must be recomputed at the start of each onDraw, because
     * drawStroke insets it in place.
     */
    private val chipBackgroundRect = RectF()
    private val chipBackgroundDrawableRect = Rect()

    private var cornerRadius: Float = 0f

    /**
     * Changing the text remeasures, since onMeasure derives the whole content size from it; null
     * text measures as zero.
     */
    var text: String? = null
        set(text) {
            field = text
            requestLayout()
        }

    var textSize: Float
        get() = textPaint.textSize
        set(textSize) {
            textPaint.textSize = textSize
            requestLayout()
        }

    var textColor: Int
        get() = textPaint.color
        set(color) {
            textPaint.color = color
            invalidate()
        }

    var font: Typeface?
        get() = textPaint.typeface
        set(font) {
            with(textPaint) {
                typeface = font
            }
            requestLayout()
        }

    /**
     * Replaces the text paint's whole flag set, including the anti-alias flag set at construction;
     * the strike-through and underline helpers keep the other bits by combining with the current
     * value.
     */
    var paintFlags: Int
        get() = textPaint.flags
        set(paintFlags) {
            with(textPaint) {
                flags = paintFlags
            }
            requestLayout()
        }

    /**
     * Inner space between the chip edge and the text, added on top of the view's own padding in
     * both onMeasure and drawText.
     */
    var chipPaddingStart: Int = 0
        set(paddingStart) {
            field = paddingStart
            requestLayout()
        }

    var chipPaddingEnd: Int = 0
        set(paddingEnd) {
            field = paddingEnd
            requestLayout()
        }

    var chipPaddingTop: Int = 0
        set(paddingTop) {
            field = paddingTop
            requestLayout()
        }

    var chipPaddingBottom: Int = 0
        set(paddingBottom) {
            field = paddingBottom
            requestLayout()
        }

    var chipBackgroundColor: Int = Color.TRANSPARENT
        set(backgroundColor) {
            field = backgroundColor
            invalidate()
        }

    /**
     * Set only through setChipBackgroundDrawable, which wraps the drawable and connects its
     * callback.
     */
    var chipBackgroundDrawable: RoundedCornersDrawable? = null
        private set

    var strokeColor: Int = Color.TRANSPARENT
        set(color) {
            field = color
            invalidate()
        }

    /**
     * Kept on the shared paint; drawStroke insets the chip by half this width so the stroke stays
     * inside the chip.
     */
    var strokeWidth: Float
        get() {
            return paint.strokeWidth
        }
        set(width) {
            with(paint) {
                strokeWidth = width
            }
            invalidate()
        }

    init {
        readAttributes(context, attrs, defStyleAttr)
        setOutlineProvider()
    }

    @SuppressLint("Recycle")
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // Values come from the XML attributes, then from the style named by the theme attribute,
        // and only if that theme attribute resolves to nothing, from ChipTextViewDefaultStyle.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChipTextView,
                defStyleAttr, R.style.ChipTextViewDefaultStyle)

        with(typedArray) {
            chipBackgroundColor = getColor(R.styleable.ChipTextView_ctv_chipColor, Color.TRANSPARENT)
            strokeColor = getColor(R.styleable.ChipTextView_ctv_chipStrokeColor, Color.TRANSPARENT)
            strokeWidth = getDimension(R.styleable.ChipTextView_ctv_chipStrokeWidth, 0f)
            setChipBackgroundDrawable(getDrawable(R.styleable.ChipTextView_ctv_chipBackgroundDrawable))

            readTextAttributes(this)
            readFont(this)
            readChipPadding(this)

            // Recycled only after every helper has read from it, because a recycled TypedArray
            // must not be accessed.
            recycle()
        }
    }

    private fun readTextAttributes(typedArray: TypedArray) {
        with(typedArray) {
            text = getString(R.styleable.ChipTextView_ctv_text)
            // Written to the paint directly, not through the property setters; a missing size
            // gives 0 and a missing colour gives transparent text.
            textPaint.textSize = getDimension(R.styleable.ChipTextView_ctv_textSize, 0f)
            textPaint.color = getColor(R.styleable.ChipTextView_ctv_textColor, Color.TRANSPARENT)
        }
    }

    private fun readFont(typedArray: TypedArray) {
        // TypedArray.getFont exists only from API 26, so older versions keep the paint's default
        // typeface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            font = typedArray.getFont(R.styleable.ChipTextView_ctv_font)
        }
    }

    private fun readChipPadding(typedArray: TypedArray) {
        with(typedArray) {
            // Fallbacks cascade: a specific side wins over horizontal or vertical, which wins over
            // the general padding, which defaults to 0. For example, chipPadding 8dp with
            // chipPaddingStart 12dp gives start 12dp and end, top and bottom 8dp.
            val padding = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPadding, 0)
            val paddingHorizontal = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingHorizontal, padding)
            val paddingVertical = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingVertical, padding)

            chipPaddingStart = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingStart, paddingHorizontal)
            chipPaddingEnd = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingEnd, paddingHorizontal)
            chipPaddingTop = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingTop, paddingVertical)
            chipPaddingBottom = getDimensionPixelSize(R.styleable.ChipTextView_ctv_chipPaddingBottom, paddingVertical)
        }
    }

    private fun setOutlineProvider() {
        // View outline providers exist only from API 21, so older versions get no custom outline.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return

        outlineProvider = ChipOutlineProvider()
    }

    fun setChipPadding(padding: Int) {
        chipPaddingStart = padding
        chipPaddingEnd = padding
        chipPaddingTop = padding
        chipPaddingBottom = padding
    }

    fun setChipHorizontalPadding(padding: Int) {
        chipPaddingStart = padding
        chipPaddingEnd = padding
    }

    fun setChipVerticalPadding(padding: Int) {
        chipPaddingTop = padding
        chipPaddingBottom = padding
    }

    /**
     * left maps to start and right to end with no layout-direction swap, matching drawText, which
     * always puts the start padding on the left.
     */
    fun setChipPadding(left: Int, top: Int, right: Int, bottom: Int) {
        chipPaddingStart = left
        chipPaddingTop = top
        chipPaddingEnd = right
        chipPaddingBottom = bottom
    }

    fun setChipBackgroundDrawable(drawable: Drawable?) {
        if (drawable == null) {
            // Clears the old wrapper's callback so it can no longer invalidate or schedule on this
            // view.
            chipBackgroundDrawable?.callback = null
            chipBackgroundDrawable = null
        } else {
            RoundedCornersDrawable(drawable).also {
                // The view becomes the callback so invalidations from the wrapped drawable reach
                // it; verifyDrawable must also accept this drawable.
                it.callback = this
                // Gives the new drawable the current pressed and focused state at once, instead of
                // waiting for the next state change.
                it.state = drawableState
                chipBackgroundDrawable = it
            }
        }

        invalidate()
    }

    fun strikeThroughText() {
        // Or-ing the bit in keeps every other flag.
        paintFlags = paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        invalidate()
    }

    fun hideStrikeThroughText() {
        // And-ing with the inverse clears only the strike-through bit.
        paintFlags = paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        invalidate()
    }

    fun underlineText() {
        paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
        invalidate()
    }

    fun hideTextUnderline() {
        paintFlags = paintFlags and Paint.UNDERLINE_TEXT_FLAG.inv()
        invalidate()
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        // View only acts on invalidations from drawables this method accepts, so without this
        // check the background's state and animation changes would not redraw.
        return super.verifyDrawable(who) || who === chipBackgroundDrawable
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        chipBackgroundDrawable?.let {
            it.state = drawableState
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun drawableHotspotChanged(x: Float, y: Float) {
        super.drawableHotspotChanged(x, y)
        // Forwards the touch position so hotspot-aware drawables can react at the touch point.
        chipBackgroundDrawable?.setHotspot(x, y)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var calculatedWidth = 0
        var calculatedHeight = 0

        // Null text leaves both sizes at 0 and adds no padding, so resolveSize receives 0 for both
        // axes.
        text?.let {
            with(textPaint) {
                // Width comes from the advance (measureText) and height from the glyph bounds, so
                // the height covers only the actual glyphs and not the font's full ascent and
                // descent.
                getTextBounds(it, 0, it.length, textMeasuringRect)
                calculatedWidth = measureText(it).roundToInt()
                calculatedHeight = textMeasuringRect.height()
            }

            // A single character text gets a square chip
            if (it.length == 1) {
                // For example, a glyph 20 wide and 30 tall becomes 30x30 before padding is added.
                calculatedWidth = max(calculatedWidth, calculatedHeight)
                calculatedHeight = calculatedWidth
            }

            calculatedWidth += (paddingLeft + paddingRight + chipPaddingStart + chipPaddingEnd)
            calculatedHeight += (paddingTop + paddingBottom + chipPaddingTop + chipPaddingBottom)
        }

        // resolveSize uses the spec size for EXACTLY, caps the computed size at the spec size for
        // AT_MOST, and uses the computed size for UNSPECIFIED.
        val finalWidth = resolveSize(calculatedWidth, widthMeasureSpec)
        val finalHeight = resolveSize(calculatedHeight, heightMeasureSpec)

        setMeasuredDimension(finalWidth, finalHeight)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Must run first: it restores the rectangle that drawStroke inset on the previous frame
        // and sets cornerRadius for the later steps.
        calcChipBackgroundRect()
        drawChipBackgroundColor(canvas)
        drawChipBackgroundDrawable(canvas)
        drawStroke(canvas)
        drawText(canvas)
    }

    private fun calcChipBackgroundRect() {
        chipBackgroundRect.left = paddingLeft.toFloat()
        chipBackgroundRect.top = paddingTop.toFloat()
        chipBackgroundRect.right = (width - paddingRight).toFloat();
        chipBackgroundRect.bottom = (height - paddingBottom).toFloat();
        // The rounded copy for the drawable is taken here, before drawStroke insets the float
        // rectangle.
        chipBackgroundRect.round(chipBackgroundDrawableRect)
        // For example, a chip 48px tall gets a radius of 24, which gives fully round ends.
        cornerRadius = chipBackgroundRect.height() / 2
    }

    private fun drawChipBackgroundColor(canvas: Canvas) {

        with (paint) {
            color = chipBackgroundColor
            style = Paint.Style.FILL
        }

        canvas.drawRoundRect(chipBackgroundRect, cornerRadius, cornerRadius, paint)
    }

    private fun drawChipBackgroundDrawable(canvas: Canvas) {
        chipBackgroundDrawable?.let {
            it.bounds = chipBackgroundDrawableRect
            it.draw(canvas)
        }
    }

    private fun drawStroke(canvas: Canvas) {
        // Half the stroke width, because a stroke is centred on its path; insetting by this keeps
        // the outer edge on the chip boundary. For example, a width of 4 insets 2 on each side.
        val strokeDiff = paint.strokeWidth / 2

        with (paint) {
            color = strokeColor
            style = Paint.Style.STROKE
        }

        chipBackgroundRect.inset(strokeDiff, strokeDiff)

        // With a stroke width of 0, Paint draws a one-pixel hairline, so only a transparent
        // strokeColor hides the stroke.
        canvas.drawRoundRect(chipBackgroundRect, cornerRadius, cornerRadius, paint)
    }

    private fun drawText(canvas: Canvas) {

        text?.let {
            with(textPaint) {
                getTextBounds(it, 0, it.length, textMeasuringRect)

                val textWidth = measureText(it)
                val textHeight = textMeasuringRect.height()
                // The client area is the chip minus the chip padding; the text is centred in it
                // horizontally by its advance width.
                val clientWidth = width - paddingLeft - paddingRight - chipPaddingStart - chipPaddingEnd
                val clientHeight = height - paddingTop - paddingBottom - chipPaddingTop - chipPaddingBottom
                val textX = paddingLeft + chipPaddingStart + (clientWidth - textWidth) / 2f
                // The baseline is the client top minus bounds.top (negative for glyphs above the
                // baseline) plus half the spare height. For example, with paddingTop 0,
                // chipPaddingTop 8, bounds.top -20, textHeight 26 and clientHeight 26, the
                // baseline is 8 + 20 + 0 = 28.
                val textY = paddingTop + chipPaddingTop - textMeasuringRect.top + (clientHeight - textHeight) / 2f

                canvas.drawText(it, textX, textY, textPaint)
            }
        }
    }
}
