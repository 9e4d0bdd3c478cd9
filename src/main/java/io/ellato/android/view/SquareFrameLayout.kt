/*
 * A FrameLayout that measures its height under the same constraints as its width, which makes it
 * square when the width is fixed. Subclasses can build on this.
 */
package io.ellato.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

open class SquareFrameLayout : FrameLayout {
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?) : super(context)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width spec is passed for height too. With an exact width of 300px, both sides come
        // out as 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
