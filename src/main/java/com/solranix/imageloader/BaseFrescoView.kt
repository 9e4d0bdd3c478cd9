/*
 * Hosts a variable number of FrescoDrawable instances inside a custom View and keeps their image
 * holders in step with the view's window lifecycle. Subclasses call setFrescoDrawableCount to
 * create the drawables and then reach them through getDrawable. Attaching to the window, or
 * finishing a temporary detach, attaches every holder. Detaching, or starting a temporary detach,
 * detaches them. Each drawable uses this view as its callback, and verifyDrawable accepts them, so
 * their invalidations redraw the view.
 */
package com.solranix.imageloader

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.AttributeSet
import android.view.View

@Suppress("LeakingThis", "unused")
open class BaseFrescoView : View {

    /**
     * Null until a subclass calls setFrescoDrawableCount. Every method here treats null as having
     * no drawables, except getDrawable, which requires the array to be set.
     */
    private var drawables: Array<FrescoDrawable>? = null

    constructor(context: Context?): super(context)

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Replaces the whole set. Each old drawable first loses its image, detaches its holder and
     * drops this view as its callback. New drawables start detached and show nothing until
     * startDrawables runs, which happens on window attach. init is applied to each one right after
     * it is created.
     */
    protected fun setFrescoDrawableCount(count: Int, init: ((d: FrescoDrawable) -> Unit)? = null) {
        drawables?.forEach {
            it.clearImage()
            it.detachDraweeHolder()
            it.callback = null
        }
        drawables = Array(count) { index ->
            val drawable = FrescoDrawable(context)
            drawable.callback = this
            init?.invoke(drawable)
            drawable
        }
    }

    /**
     * Precondition: setFrescoDrawableCount has run and index lies in 0 until the count passed to
     * it.
     */
    fun getDrawable(index: Int): FrescoDrawable {
        return drawables!![index]
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startDrawables()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopDrawables()
    }

    override fun onStartTemporaryDetach() {
        super.onStartTemporaryDetach()
        stopDrawables()
    }

    override fun onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach()
        startDrawables()
    }

    fun startDrawables() {
        drawables?.forEach { it.attachDraweeHolder() }
    }

    private fun stopDrawables() {
        drawables?.forEach { it.detachDraweeHolder() }
    }

    override fun verifyDrawable(dr: Drawable): Boolean {
        // Without this, View would not accept invalidations coming from the drawables it does not
        // know about.
        return super.verifyDrawable(dr) || drawables?.contains(dr) ?: false
    }
}
