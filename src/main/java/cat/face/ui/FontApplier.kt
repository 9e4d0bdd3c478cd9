/*
 * Reads a text view's font-family from its XML attributes, falling back to the theme's text view
 * style, then compares it with three string resources and sets the matching cached Montserrat
 * typeface.
 */
package cat.face.ui

import android.util.AttributeSet
import android.widget.TextView

object FontApplier {
    private val fontFamilyAttrs = intArrayOf(android.R.attr.fontFamily)

    fun applyFont(textView: TextView, attrs: AttributeSet?) {
        val a = textView.context.obtainStyledAttributes(attrs, fontFamilyAttrs, android.R.attr.textViewStyle, 0)
        val font = a.getString(0)
        // Any other value, including null when nothing sets a font family, leaves the view's
        // current typeface unchanged.
        when(font) {
            textView.context.getString(R.string.font_montserrat) -> { textView.typeface = MontserratTypefaces.getRegular(textView.context) }
            textView.context.getString(R.string.font_montserrat_semi_bold) -> { textView.typeface = MontserratTypefaces.getSemiBold(textView.context) }
            textView.context.getString(R.string.font_montserrat_bold) -> { textView.typeface = MontserratTypefaces.getBold(textView.context) }
        }
        a.recycle()
    }
}
