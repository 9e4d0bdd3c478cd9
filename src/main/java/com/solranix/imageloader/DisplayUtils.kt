package com.solranix.imageloader

import android.content.res.Resources

object DisplayUtils {
    /**
     * Whole-screen width from system metrics, not the window's.
     */
    val screenWidth
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Adds 0.5, then rounds up: 1.5 px becomes 2, while 2.0 becomes 3.
     */
    fun dpToPx(dps: Float) =
            Math.ceil((Resources.getSystem().displayMetrics.density * dps + 0.5f).toDouble()).toInt()
}
