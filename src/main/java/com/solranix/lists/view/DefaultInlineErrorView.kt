/*
 * Inline variant of the error view that inflates default_inline_error_view, routes its button to
 * retry() and keeps a fixed height so it can sit inside a list row. The button is not kept in a
 * field; it is looked up only once, to attach the listener.
 */
package com.solranix.lists.view

import android.content.Context
import android.support.annotation.Keep
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View

import com.solranix.lists.R

@Keep
class DefaultInlineErrorView : RetryFrameLayout {

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_error_view, this, true)
        findViewById<View?>(R.id.error_button)?.setOnClickListener { retry() }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_error_view, this, true)
        findViewById<View?>(R.id.error_button)?.setOnClickListener { retry() }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.default_inline_error_view, this, true)
        findViewById<View?>(R.id.error_button)?.setOnClickListener { retry() }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec passes through unchanged, and the height is forced to inline_height as
        // EXACTLY, so a 48.6 px dimension measures as 48 px whatever the parent offers.
        super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(context.resources.getDimension(R.dimen.inline_height).toInt(), View.MeasureSpec.EXACTLY))
    }

}
