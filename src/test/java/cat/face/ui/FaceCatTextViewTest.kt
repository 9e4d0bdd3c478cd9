/*
 * Checks that FaceCatTextView takes its typeface from the fontFamily attribute. Each Montserrat
 * string resource must give the matching Montserrat typeface, and a family outside them must not
 * get the regular one.
 */
package cat.face.ui

import android.app.Activity
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FaceCatTextViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun textView(font: String) =
        FaceCatTextView(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.fontFamily, font).build())

    @Test
    fun appliesTheMontserratWeightThatFontFamilyNames() {
        assertSame(MontserratTypefaces.getBold(activity), textView("@string/font_montserrat_bold").typeface)
        assertSame(MontserratTypefaces.getSemiBold(activity), textView("@string/font_montserrat_semi_bold").typeface)
        assertSame(MontserratTypefaces.getRegular(activity), textView("@string/font_montserrat").typeface)
        // assertSame passes only if MontserratTypefaces hands back the same instance for a weight
        // each time, and serif must yield a different object than regular.
        assertNotSame(MontserratTypefaces.getRegular(activity), textView("serif").typeface)
    }
}
