/*
 * Draws a ring of 24 rounded bars spinning around the view's centre, and keeps itself animating by
 * invalidating at the end of every visible frame. Rotation advances by real elapsed time divided
 * by the current rotation period. Three public calls move between idle, shown and progress looks.
 * Each drives circle radius, bar length, bar width and rotation period together, either through a
 * 240 ms animator set or by assigning them at once.
 */
package io.ellato.sdk.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Property
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import com.solranix.core.extensions.getAccentColor

class CameraIndicatorView : View {
    companion object {
        private const val STATE_IDLE = 0
        private const val STATE_SHOW = 1
        private const val STATE_PROGRESS = 2

        private const val LINES_COUNT = 24
        val ANIMATION_DURATION = 240L

        private val CIRCLE_RADIUS = dpToPixels(40f).toFloat()
        private val MIN_LINES_LENGTH = dpToPixels(5f).toFloat()
        private val LINES_WIDTH = dpToPixels(2.5f).toFloat()
        private val LINES_GAP = MIN_LINES_LENGTH
        private val LINES_LENGTH = dpToPixels(16f).toFloat()

        private const val ROTATION_PERIOD_SLOW = 20_000f
        private const val ROTATION_PERIOD_FAST = 5_000f

        val INTERPOLATOR = AccelerateDecelerateInterpolator()

        /**
         * These property wrappers let ObjectAnimator write the fields through their setters, and
         * each setter invalidates the view.
         */
        private val circleRadiusProperty =
            object : Property<CameraIndicatorView, Float>(Float::class.java, "circleRadius") {
                override fun set(view: CameraIndicatorView, radius: Float) {
                    view.circleRadius = radius
                }

                override fun get(view: CameraIndicatorView) =
                    view.circleRadius
            }

        private val linesLengthProperty =
            object : Property<CameraIndicatorView, Float>(Float::class.java, "linesLength") {
                override fun set(view: CameraIndicatorView, length: Float) {
                    view.linesLength = length
                }

                override fun get(view: CameraIndicatorView) =
                    view.linesLength
            }

        private val linesWidthProperty =
            object : Property<CameraIndicatorView, Float>(Float::class.java, "linesWidth") {
                override fun set(view: CameraIndicatorView, width: Float) {
                    view.linesWidth = width
                }

                override fun get(view: CameraIndicatorView) =
                    view.linesWidth
            }

        private val rotationPeriodProperty =
            object : Property<CameraIndicatorView, Float>(Float::class.java, "rotationPeriod") {
                override fun set(view: CameraIndicatorView, period: Float) {
                    view.rotationPeriod = period
                }

                override fun get(view: CameraIndicatorView) =
                    view.rotationPeriod
            }

        /**
         * Uses the system density and rounds up after adding half a pixel. At density 2, 40 dp
         * gives ceil(80.5) = 81 pixels.
         */
        private fun dpToPixels(dp: Float): Float {
            val r = Resources.getSystem()
            return Math.ceil((r.displayMetrics.density * dp + 0.5f).toDouble()).toFloat()
        }
    }

    var linesLength: Float = LINES_LENGTH
        set(length) {
            field = length
            invalidate()
        }

    var linesWidth: Float = LINES_WIDTH
        set(width) {
            field = width
            invalidate()
        }

    var rotationPeriod: Float = ROTATION_PERIOD_SLOW
        set(period) {
            field = period
            invalidate()
        }

    var circleRadius: Float = 0f
        set(radius) {
            field = radius
            invalidate()
        }

    private var linePaint = Paint()
    private var animatorSet: AnimatorSet? = null
    private var state = STATE_IDLE
    private var rotation = 0f
    private var lastFrameTime = 0L
    private val lineRect = RectF()

    init {
        linePaint.color = context.getAccentColor()
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs,
        defStyleAttr
    )

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        // This hook and onAttachedToWindow both restart the frame clock, so time spent hidden or
        // detached does not become a sudden jump in rotation.
        lastFrameTime = System.currentTimeMillis()
        invalidate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        lastFrameTime = System.currentTimeMillis()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here also stops the self-invalidation loop until the view is shown or
        // reattached.
        if ((visibility != View.VISIBLE) || !isAttachedToWindow)
            return

        // The radius is filled in lazily on the first draw after measurement. While measuredWidth
        // is 0 it stays 0 and is retried each frame.
        if (circleRadius == 0f) {
            circleRadius = computeCircleRadius()
        }

        val x: Int = canvas.width / 2
        val y: Int = canvas.height / 2

        canvas.save()
        val current = System.currentTimeMillis()
        val elapsed = current - lastFrameTime
        lastFrameTime = current
        // A 16 ms frame adds 16 * 360 / 20000 = 0.288 degrees at the slow period and 1.152 degrees
        // at the fast one, which is one turn per 20 s or per 5 s.
        rotation += elapsed * 360 / rotationPeriod
        canvas.rotate(rotation, x.toFloat(), y.toFloat())

        // The template bar stands vertically above the centre. Its inner end sits at circleRadius
        // and its outer end linesLength further out.
        lineRect.left = (x - linesWidth / 2)
        lineRect.right = (x + linesWidth / 2)
        lineRect.bottom = (y - circleRadius)
        lineRect.top = lineRect.bottom - linesLength

        val radius = linesWidth / 2
        val delta: Float = 360f / LINES_COUNT.toFloat()
        // Each pass turns the canvas by 15 degrees, so 24 copies close the ring. The save and
        // restore undo the accumulated rotation.
        repeat(LINES_COUNT) {
            canvas.drawRoundRect(lineRect, radius, radius, linePaint)
            canvas.rotate(delta, x.toFloat(), y.toFloat())
        }
        canvas.restore()

        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Height is measured from the width spec, which keeps the view square.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }

    /**
     * Idle passes equal length and width (both 5 dp). With a corner radius of half the width, each
     * bar draws as a round dot.
     */
    fun animateToIdle(animated: Boolean) =
        animateTo(
            STATE_IDLE, animated, LINES_GAP, MIN_LINES_LENGTH, ROTATION_PERIOD_SLOW,
            computeCircleRadius()
        )


    fun animateToShow(animated: Boolean) =
        animateTo(
            STATE_SHOW, animated, LINES_LENGTH, LINES_WIDTH, ROTATION_PERIOD_SLOW,
            computeCircleRadius()
        )

    /**
     * Progress shrinks the bars to dots like idle, spins four times faster, and uses the fixed 40
     * dp radius instead of one derived from the width.
     */
    fun animateToProgress(animated: Boolean) =
        animateTo(
            STATE_PROGRESS, animated, LINES_GAP, MIN_LINES_LENGTH, ROTATION_PERIOD_FAST,
            CIRCLE_RADIUS
        )


    private fun animateTo(
        state: Int,
        animated: Boolean,
        linesLength: Float,
        linesWidth: Float,
        rotationPeriod: Float,
        radius: Float
    ) {
        // The call is ignored only when an animation toward the same state is still running.
        // Otherwise any running set is cancelled first.
        if (((animatorSet == null) ||
                (state != this.state)
            ).not()
        ) {
            return
        }
        animatorSet?.cancel()
        // A target radius of 0, which computeCircleRadius returns before measurement, takes the
        // immediate branch.
        if (animated && (radius > 0)) {
            animatorSet =
                AnimatorSet().also { set ->
                    set.playTogether(
                        ObjectAnimator.ofFloat(this, circleRadiusProperty, radius),
                        ObjectAnimator.ofFloat(this, linesLengthProperty, linesLength),
                        ObjectAnimator.ofFloat(this, rotationPeriodProperty, rotationPeriod),
                        ObjectAnimator.ofFloat(this, linesWidthProperty, linesWidth)
                    )
                    // Clearing animatorSet on cancel or end lets a later call to the same state
                    // run again.
                    set.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationCancel(animation: Animator) {
                            animatorSet = null
                        }

                        override fun onAnimationEnd(animation: Animator) {
                            animatorSet = null
                        }
                    })
                    set.duration = ANIMATION_DURATION
                    set.interpolator = INTERPOLATOR
                    set.start()
                }
            // Only the animated path records the new state. The immediate branch sets the four
            // values without touching it.
            this.state = state
        } else {
            this.circleRadius = radius
            this.linesLength = linesLength
            this.rotationPeriod = rotationPeriod
            this.linesWidth = linesWidth
        }
    }


    private fun computeCircleRadius(): Float {
        // The integer half-width minus the full bar length and width leaves room for the bars. At
        // density 2 (bars 33 px long, 6 px wide), a 240 px view gives 120 - 33 - 6 = 81.
        return if (measuredWidth == 0)
            0f
        else
            (measuredWidth / 2 - LINES_LENGTH - LINES_WIDTH)
    }

}
