package com.solranix.core

import android.content.res.Resources
import android.util.DisplayMetrics

object DisplayUtils {
    fun dpToPx(dp: Int) = dpToPx(dp.toFloat())

    fun dpToPx(dp: Float): Int {
        val metrics = displayMetrics
        // Adds 0.5 and then truncates, rounding to the nearest pixel: density 2.0 and 10dp give 20.
        return (metrics.density * dp + 0.5f).toInt()
    }

    val displayMetrics: DisplayMetrics get() = Resources.getSystem().displayMetrics

    val screenWidth get() = displayMetrics.widthPixels
}
