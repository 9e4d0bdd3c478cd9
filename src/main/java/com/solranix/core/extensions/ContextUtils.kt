/*
 * Unwraps ContextWrapper layers until an Activity is found or the chain ends, and reads the
 * theme's accent color.
 */
package com.solranix.core.extensions

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.util.TypedValue

fun Context.getActivity(): Activity? {
    var ctx: Context = this
    while (ctx !is Activity && ctx is ContextWrapper) {
        ctx = ctx.baseContext
    }
    return ctx as? Activity
}

fun Context.getAccentColor(): Int {
    val typedValue = TypedValue()
    val typedArray = obtainStyledAttributes(
        typedValue.data,
        intArrayOf(android.R.attr.colorAccent)
    )
    // Gives 0 when the theme defines no colorAccent.
    val color = typedArray.getColor(0, 0)
    typedArray.recycle()
    return color
}
