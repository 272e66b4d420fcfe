/*
 * Gives a view a pill-shaped outline covering the area inside its padding, so elevation shadows
 * and outline clipping follow the chip that ChipTextView draws there.
 */
package com.miredor.chiptextview

import android.annotation.TargetApi
import android.graphics.Outline
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewOutlineProvider

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
internal class ChipOutlineProvider : ViewOutlineProvider() {

    private val rect by lazy {
        Rect()
    }

    override fun getOutline(view: View, outline: Outline) {
        rect.apply {
            left = view.paddingLeft
            top = view.paddingTop
            right = (view.width - view.paddingRight)
            bottom = (view.height - view.paddingBottom)
        }

        // A radius of half the height makes the ends fully round; for example, a height of 40
        // gives a radius of 20.
        outline.setRoundRect(rect, rect.height() / 2f)
    }
}
