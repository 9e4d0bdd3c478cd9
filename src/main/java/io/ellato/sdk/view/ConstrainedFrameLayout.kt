/*
 * Lets a frame layout honour maxWidth and maxHeight, read from the standard android attributes in
 * XML or set in code. Each constructor reads the styled attributes. The limits are then applied in
 * onMeasure by shrinking the incoming size spec before the normal frame layout measurement runs.
 */
package io.ellato.sdk.view

import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import io.ellato.sdk.R
import kotlin.math.min

/**
 * Support MaxWidth and MaxHeight parameters
 */
@Suppress("unused")
open class ConstrainedFrameLayout : FrameLayout {
    /**
     * Zero means no limit. Changing either limit requests a new layout.
     */
    var maxWidth: Int = 0
        set(value) {
            field = value
            requestLayout()
        }
    var maxHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }


    constructor(context: Context?) : super(context) {
        applyStyledAttributes(context!!, null, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        applyStyledAttributes(context!!, attrs, 0, 0)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        applyStyledAttributes(context!!, attrs, defStyleAttr, 0)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(
        context,
        attrs,
        defStyleAttr,
        defStyleRes
    ) {
        applyStyledAttributes(context!!, attrs, defStyleAttr, defStyleRes)
    }


    private fun applyStyledAttributes(
        context: Context, attrs: AttributeSet?, defStyleAttr: Int,
        defStyleRes: Int
    ) {
        // Theme defaults from defStyleAttr and defStyleRes are merged with the XML attributes, and
        // the array is recycled once both limits are read.
        val array = context.obtainStyledAttributes(
            attrs, R.styleable.ConstrainedFrameLayout, defStyleAttr,
            defStyleRes
        )
        applyAttributes(context, array)
        array.recycle()
    }

    private fun applyAttributes(context: Context, array: TypedArray) {
        // An absent attribute gives 0, leaving that dimension unconstrained.
        maxWidth = array.getDimensionPixelSize(
            R.styleable.ConstrainedFrameLayout_android_maxWidth,
            0
        )
        maxHeight =
            array.getDimensionPixelSize(
                R.styleable.ConstrainedFrameLayout_android_maxHeight,
                0
            )
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For AT_MOST or EXACTLY specs, the size is capped and the mode bits are ORed back in.
        // This rebuilds a valid spec because the mode sits in the top two bits, so EXACTLY 1080
        // with maxWidth 600 becomes EXACTLY 600. UNSPECIFIED specs and zero limits pass through
        // unchanged.
        super.onMeasure(
            if ((maxWidth > 0) && (
                        (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) ||
                                (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY)))
                min(MeasureSpec.getSize(widthMeasureSpec), maxWidth) or
                        MeasureSpec.getMode(widthMeasureSpec)
            else
                widthMeasureSpec,
            if ((maxHeight > 0) && (
                        (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) ||
                                (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)))
                min(MeasureSpec.getSize(heightMeasureSpec), maxHeight) or
                        MeasureSpec.getMode(heightMeasureSpec)
            else
                heightMeasureSpec)
    }
}
