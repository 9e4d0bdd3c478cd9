/*
 * Computes a view's measured width and height as EXACTLY measure specs written into a two-slot out
 * array. Positive image dimensions are used as they are. Otherwise the spec sizes are clamped to
 * the min/max bounds, fitted to the aspect ratio, then scaled down proportionally to respect the
 * maximums.
 */
package com.solranix.imageloader

import android.view.View

object ImageSizeCalculator {
    fun measure(imageWidth: Int,
                imageHeight: Int,
                widthMeasureSpec: Int,
                heightMeasureSpec: Int,
                minimumWidth: Int,
                minimumHeight: Int,
                maximumWidth: Int,
                maximumHeight: Int,
                aspectRatio: Float,
                measuredSizeOutArray: IntArray) {
        if (imageWidth > 0 && imageHeight > 0) {
            measuredSizeOutArray[0] = View.MeasureSpec.makeMeasureSpec(imageWidth, View.MeasureSpec.EXACTLY)
            measuredSizeOutArray[1] = View.MeasureSpec.makeMeasureSpec(imageHeight, View.MeasureSpec.EXACTLY)
            return
        }
        if (minimumWidth > maximumWidth) {
            throw IllegalStateException("Minimum width cannot be greater than maximum width")
        }
        if (minimumHeight > maximumHeight) {
            throw IllegalStateException("Minimum height cannot be greater than maximum height")
        }
        // Example: spec sizes 300×400, all bounds 0, ratio 1.5. Clamping leaves 300 and 400, and
        // 300/400 = 0.75 < 1.5, so height becomes 300/1.5 = 200, giving 300×200.
        var width: Float = clamp(View.MeasureSpec.getSize(widthMeasureSpec).toFloat(), minimumWidth.toFloat(), maximumWidth.toFloat())
        var height = clamp(View.MeasureSpec.getSize(heightMeasureSpec).toFloat(), minimumHeight.toFloat(), maximumHeight.toFloat())
        if (aspectRatio > 0.0f) {
            if (width > 0.0f && height > 0.0f) {
                if (width / height > aspectRatio) width = height * aspectRatio else if (width / height < aspectRatio) height = width / aspectRatio
            } else if (width <= 0.0f) width = height * aspectRatio else if (height <= 0.0f) height = width / aspectRatio
        }
        // Both sides are scaled by the same factor, so the ratio holds: maximumWidth 200 on
        // 300×200 gives scale 2/3 and 200×133 after truncation.
        if (maximumWidth > 0 && maximumWidth < width) {
            val scale = maximumWidth.toFloat() / width
            width *= scale
            height *= scale
        }
        if (maximumHeight > 0 && maximumHeight < height) {
            val scale = maximumHeight.toFloat() / height
            width *= scale
            height *= scale
        }
        measuredSizeOutArray[0] = View.MeasureSpec.makeMeasureSpec(width.toInt(), View.MeasureSpec.EXACTLY)
        measuredSizeOutArray[1] = View.MeasureSpec.makeMeasureSpec(height.toInt(), View.MeasureSpec.EXACTLY)
    }

    /**
     * A bound of zero or less is ignored unless the size is zero. A zero size falls back to min,
     * then to max, so size 0 with min 0 and max 100 yields 100.
     */
    private fun clamp(size: Float, min: Float, max: Float): Float {
        var clampedSize = size
        if (min > 0 || clampedSize == 0f) {
            clampedSize = Math.max(min, clampedSize)
            if (clampedSize == 0f) clampedSize = min
        }
        if (max > 0 || clampedSize == 0f) {
            clampedSize = Math.min(max, clampedSize)
            if (clampedSize == 0f) clampedSize = max
        }
        return clampedSize
    }
}
