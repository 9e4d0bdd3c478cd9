/*
 * Draws a two-circle focus marker inside a FrameLayout at a tapped point. show clears any current
 * marker, adds both circles centred on the point, animates them in, and posts hide to run 600 ms
 * later. hide cancels the animation, drops pending posts and removes the circles. The handler runs
 * on the main looper, so callers must also be on the main thread to touch the views.
 */
package com.solranix.camera

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.ceil

class FocusIndicator(private val focusViewContainer: FrameLayout) {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Both circles are built once and re-added on every show.
     */
    private val inCircle: View = View(focusViewContainer.context).apply {
        setBackgroundResource(R.drawable.focus_in_circle)
        layoutParams = ViewGroup.LayoutParams(dpToPx(focusSize), dpToPx(focusSize))
    }
    private val outCircle: View = View(focusViewContainer.context).apply {
        setBackgroundResource(R.drawable.focus_out_circle)
        layoutParams = ViewGroup.LayoutParams(dpToPx(focusSize), dpToPx(focusSize))
    }
    private var animatorSet: AnimatorSet? = null

    fun show(centerX: Int, centerY: Int) {
        // Removing the circles first matters because adding a view that still has a parent throws.
        hide()
        focusViewContainer.addView(inCircle)
        focusViewContainer.addView(outCircle)
        // For example, at density 2 the size is 129 px, so a tap at x=500 gives a left offset of
        // 500-64=436.
        val x = centerX - dpToPx(focusSize) / 2
        val y = centerY - dpToPx(focusSize) / 2
        inCircle.translationX = x.toFloat()
        inCircle.translationY = y.toFloat()
        outCircle.translationX = x.toFloat()
        outCircle.translationY = y.toFloat()
        animatorSet = AnimatorSet()
        // Over 180 ms both circles fade in, the inner one grows from nothing, and the outer one
        // shrinks from 1.6x to full size.
        animatorSet!!.playTogether(
            ObjectAnimator.ofFloat(inCircle, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(inCircle, View.SCALE_X, 0f, 1f),
            ObjectAnimator.ofFloat(inCircle, View.SCALE_Y, 0f, 1f),
            ObjectAnimator.ofFloat(outCircle, View.ALPHA, 0f, 1f),
            ObjectAnimator.ofFloat(outCircle, View.SCALE_X, 1.6f, 1f),
            ObjectAnimator.ofFloat(outCircle, View.SCALE_Y, 1.6f, 1f)
        )
        animatorSet!!.interpolator = AccelerateDecelerateInterpolator()
        animatorSet!!.duration = 180
        animatorSet!!.start()
        handler.postDelayed({ hide() }, 600)
    }

    fun hide() {
        if (animatorSet != null) {
            animatorSet!!.cancel()
        }
        // Passing null clears every pending post on this handler, including the hide scheduled by
        // an earlier show.
        handler.removeCallbacksAndMessages(null)
        // removeView does nothing for a view that is not a child, so hide also works when nothing
        // is shown.
        focusViewContainer.removeView(inCircle)
        focusViewContainer.removeView(outCircle)
    }

    private fun dpToPx(dpValue: Float): Int {
        val scale = focusViewContainer.context.resources.displayMetrics.density
        // Adding 0.5 before ceil rounds up: 64 dp at density 1.5 is 96, plus 0.5 gives 96.5, which
        // becomes 97.
        return ceil(dpValue * scale + 0.5f).toInt()
    }

    companion object {
        /**
         * This is the size in dp used for both circles.
         */
        private var focusSize = 64f
    }
}
