/*
 * Inline progress indicator that inflates default_inline_progress_view into itself and measures to
 * the same fixed height as the inline error view, so swapping one for the other in a row does not
 * change the row's size.
 */
package com.solranix.lists.view

import android.content.Context
import android.support.annotation.Keep
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import com.solranix.lists.R

@Keep
class DefaultInlineProgressView : FrameLayout {

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_progress_view, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_progress_view, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_progress_view, this, true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // getDimension gives float pixels and toInt truncates them, and the parent's height spec
        // is ignored entirely.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(context.resources.getDimension(R.dimen.inline_height).toInt(), View.MeasureSpec.EXACTLY))
    }

}
