/*
 * A text view that picks its bundled typeface from its font-family attribute through FontApplier
 * in every constructor.
 */
package cat.face.ui

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

class FaceCatTextView : AppCompatTextView {
    constructor(context: Context) : super(context) { FontApplier.applyFont(this, null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { FontApplier.applyFont(this, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { FontApplier.applyFont(this, attrs) }

    /**
     * Returns false for every direction, so parents never treat this view as horizontally
     * scrollable.
     */
    override fun canScrollHorizontally(direction: Int) = false
}
