/*
 * Loads three Montserrat weights from the app's font assets on first request and keeps each in a
 * process-wide field, so every view asking for a weight gets one shared Typeface object.
 */
package cat.face.ui

import android.content.Context
import android.graphics.Typeface

object MontserratTypefaces {

    private var regularTypeface: Typeface? = null
    private var semiBoldTypeface: Typeface? = null
    private var boldTypeface: Typeface? = null

    fun getRegular(context: Context): Typeface {
        // Only the first call per weight reads the asset, and later calls ignore the context they
        // pass.
        if (regularTypeface == null) {
            regularTypeface = Typeface.createFromAsset(context.resources.assets, "fonts/Regular.ttf")
        }
        return regularTypeface!!
    }

    fun getSemiBold(context: Context): Typeface {
        if (semiBoldTypeface == null) {
            semiBoldTypeface = Typeface.createFromAsset(context.resources.assets, "fonts/SemiBold.ttf")
        }
        return semiBoldTypeface!!
    }

    fun getBold(context: Context): Typeface {
        if (boldTypeface == null) {
            boldTypeface = Typeface.createFromAsset(context.resources.assets, "fonts/Bold.ttf")
        }
        return boldTypeface!!
    }
}
