/*
 * Measures its children and itself as a square sized by the width.
 */
package io.ellato.sdk.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Make all measured sizes equals to width. Used for square frame drawing
 */

open class SquareFrameLayout : FrameLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) :
        super(context, attrs, defStyleAttr, defStyleRes)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec replaces the height spec, so any height the parent offers is ignored. A
        // 300 px wide EXACTLY spec yields 300 by 300.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
