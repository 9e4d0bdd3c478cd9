package com.solranix.core

import android.content.res.Resources
import android.util.DisplayMetrics

import kotlin.math.ceil

object DisplayUtils {
    fun dpToPx(dp: Int) = dpToPx(dp.toFloat())

    fun dpToPx(dp: Float): Int {
        val metrics = displayMetrics
        // Adds 0.5 and then rounds up: density 2.0 and 10dp give ceil(20.5) = 21.
        return ceil((metrics.density * dp + 0.5f).toDouble()).toInt()
    }

    val displayMetrics: DisplayMetrics get() = Resources.getSystem().displayMetrics

    val screenWidth get() = displayMetrics.widthPixels
}
