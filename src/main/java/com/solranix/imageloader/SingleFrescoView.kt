/*
 * Shows a single Fresco-loaded image in a View, built on BaseFrescoView with exactly one drawable.
 * Each constructor creates that drawable before reading XML attributes, because every attribute
 * setter forwards to it. Measuring goes through ImageSizeCalculator with the layout params, min
 * and max sizes and aspect ratio. Layout then sets the drawable's bounds to the padded content
 * area, and drawing and touch events go to the drawable. setImageUrl and setImageUri start loads,
 * and changing a max size or the aspect ratio requests a new layout.
 */
package com.solranix.imageloader

import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent

import com.facebook.drawee.drawable.ScalingUtils.ScaleType

@Suppress("unused")
class SingleFrescoView : BaseFrescoView {

    /**
     * Context must be non-null. The drawable is created first so the attribute setters have a
     * target.
     */
    constructor(context: Context?): super(context) {
        setFrescoDrawableCount(1)
        readAttributes(context!!, null)
    }

    constructor(context: Context?, attrs: AttributeSet?): super(context, attrs) {
        setFrescoDrawableCount(1)
        readAttributes(context!!, attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        setFrescoDrawableCount(1)
        readAttributes(context!!, attrs, defStyleAttr)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes) {
        setFrescoDrawableCount(1)
        readAttributes(context!!, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Missing style arguments default to 0. The TypedArray is recycled once applyAttributes
     * returns.
     */
    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int = 0, defStyleRes: Int = 0) {
        val array = context.obtainStyledAttributes(
                attrs,
                R.styleable.SingleFrescoView,
                defStyleAttr,
                defStyleRes)
        applyAttributes(context, array)
        array.recycle()
    }

    private fun applyAttributes(context: Context, array: TypedArray) {
        // A maximum of 0 is the default when the attribute is absent.
        maximumWidth = array.getDimensionPixelSize(
                R.styleable.SingleFrescoView_android_maxWidth, 0)
        maximumHeight = array.getDimensionPixelSize(
                R.styleable.SingleFrescoView_android_maxHeight, 0)
        // Only one branch applies: when isCircle is present, cornerRadius is ignored even if it is
        // also set.
        when {
            array.hasValue(R.styleable.SingleFrescoView_isCircle) -> setCircle(array.getBoolean(
                    R.styleable.SingleFrescoView_isCircle, false))
            array.hasValue(R.styleable.SingleFrescoView_cornerRadius) -> cornersRadius = array.getDimension(
                    R.styleable.SingleFrescoView_cornerRadius, 0f)
        }
        // Without a scaleType attribute the index is 3, which maps to FIT_CENTER.
        val index = array.getInt(R.styleable.SingleFrescoView_android_scaleType, DEFAULT_SCALE_TYPE_INDEX)
        imageScaleType = getScaleTypeFromInt(index)
        aspectRatio = array.getFloat(
                R.styleable.SingleFrescoView_aspectRatio, 0f)
        setPlaceholderDrawable(array.getDrawable(
                R.styleable.SingleFrescoView_placeholderDrawable))
        // Defaults to 120, replacing the 80 that FrescoDrawable set when it was created.
        fadeDuration = array.getInt(
                R.styleable.SingleFrescoView_fadeDuration, 120
        )
    }

    /**
     * Index 0 is the only drawable, created by every constructor.
     */
    private val frescoDrawable: FrescoDrawable
        get() = getDrawable(0)

    // ****** scale ******

    var imageScaleType: ScaleType
        set(value) {
            frescoDrawable.imageScaleType = value
        }
        get() = frescoDrawable.imageScaleType

    // ****** circle ******

    fun setCircle(circle: Boolean) {
        frescoDrawable.setCircle(circle)
    }

    // ****** corners ******

    var cornersRadius: Float
        set(value) {
            frescoDrawable.cornersRadius = value
        }
        get() = frescoDrawable.cornersRadius


    // ****** max size ******

    var maximumWidth: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    var maximumHeight: Int = 0
        set(value) {
            field = value
            requestLayout()
        }

    // ****** aspect ratio ******

    var aspectRatio: Float = 0f
        set(value) {
            field = value
            requestLayout()
        }

    // ****** placeholder ******

    fun setPlaceholderDrawable(drawable: Drawable?) {
        frescoDrawable.setPlaceholder(drawable)
    }

    // ****** fade duration ******

    var fadeDuration: Int
        set(value) {
            frescoDrawable.fadeDuration = value
        }
        get() = frescoDrawable.fadeDuration

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The drawable's holder sees the event first. The view's own handling runs only when the
        // holder does not consume it.
        return if (frescoDrawable.handleTouchEvent(event, this)) true else super.onTouchEvent(event)
    }

    /**
     * Reused across measure passes. ImageSizeCalculator writes into slots 0 and 1, and those
     * values are passed to super.onMeasure as the width and height specs.
     */
    private val measuredSize = IntArray(2)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        ImageSizeCalculator.measure(
                layoutParams.width,
                layoutParams.height,
                widthMeasureSpec, heightMeasureSpec,
                minimumWidth, minimumHeight,
                maximumWidth, maximumHeight,
                aspectRatio, measuredSize)
        super.onMeasure(measuredSize[0], measuredSize[1])
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        val l = paddingLeft
        val t = paddingTop
        // Bounds are in view coordinates, inset by padding. Example: left 10 and right 210 with
        // padding 8 on each side give a horizontal range of 8 to 192.
        val r = right - left - paddingRight
        val b = bottom - top - paddingBottom
        frescoDrawable.setBounds(l, t, r, b)
    }

    override fun onDraw(canvas: Canvas) {
        frescoDrawable.draw(canvas)
    }

    /**
     * A null size loads without resize options.
     */
    fun setImageUrl(url: String, size: ImageSize? = null) {
        val uri = Uri.parse(url)
        setImageUri(uri, size)
    }

    fun setImageUri(uri: Uri, size: ImageSize? = null) {
        frescoDrawable.loadImage(uri, size)
    }

    fun clearImage() {
        frescoDrawable.clearImage()
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //  Companion
    //
    /////////////////////////////////////////////////////////////////////////////////////////////////////////////////////


    companion object {
        private val DEFAULT_SCALE_TYPE: ScaleType = ScaleType.FIT_CENTER

        // Android scaleType attribute value used when none is given
        private var DEFAULT_SCALE_TYPE_INDEX: Int = 3

        /**
         * Values 1 to 7 map to scale types. Any other value, including 0, falls back to
         * FIT_CENTER.
         */
        private fun getScaleTypeFromInt(index: Int): ScaleType {
            when (index) {
                1 -> return ScaleType.FIT_XY
                2 -> return ScaleType.FIT_START
                3 -> return ScaleType.FIT_CENTER
                4 -> return ScaleType.FIT_END
                5 -> return ScaleType.CENTER
                6 -> return ScaleType.CENTER_CROP
                7 -> return ScaleType.CENTER_INSIDE
            }
            return ScaleType.FIT_CENTER
        }
    }
}
