package com.solranix.imageloader

import android.content.res.Resources

object DisplayUtils {
    /**
     * Whole-screen width from system metrics, not the window's.
     */
    val screenWidth
        get() = Resources.getSystem().displayMetrics.widthPixels

    /**
     * Adds 0.5, then truncates, rounding to the nearest pixel: 1.5 px becomes 2, while 2.0 stays 2.
     */
    fun dpToPx(dps: Float) =
            (Resources.getSystem().displayMetrics.density * dps + 0.5f).toInt()
}
