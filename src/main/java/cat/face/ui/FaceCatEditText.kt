/*
 * A text view for editing whose constructors each pass their XML attributes to FontApplier, so a
 * matching font-family value switches it to a bundled Montserrat typeface.
 */
package cat.face.ui

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class FaceCatEditText : AppCompatEditText {
    constructor(context: Context) : super(context) { FontApplier.applyFont(this, null) }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) { FontApplier.applyFont(this, attrs) }
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) { FontApplier.applyFont(this, attrs) }
}
