/*
 * Full-size progress view: a FrameLayout that inflates default_progress_view into itself from each
 * of its three constructors. Unlike the inline progress view it keeps normal measuring, so its
 * height follows the parent and the layout.
 */
package com.solranix.lists.view

import android.content.Context
import android.support.annotation.Keep
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout

import com.solranix.lists.R

@Keep
class DefaultProgressView : FrameLayout {

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.default_progress_view, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.default_progress_view, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.default_progress_view, this, true)
    }

}
