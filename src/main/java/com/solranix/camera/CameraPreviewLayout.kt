/*
 * Hosts one texture view and places it from values a delegate supplies: camera preview size,
 * display orientation, and whether to rotate and crop. onLayout centers the child at a scale that
 * fills or fits this layout, and the helpers convert coordinates and report the child's laid-out
 * size.
 */
package com.solranix.camera

import android.content.Context
import android.view.TextureView
import android.view.View
import android.view.ViewGroup

class CameraPreviewLayout(
        context: Context,
        cameraPreview: TextureView,
        private val delegate: Delegate
) : ViewGroup(context) {

    init {
        addView(cameraPreview)
    }

    interface Delegate {
        fun shouldRotatePreview(): Boolean
        fun shouldCropToFill(): Boolean
        fun getDisplayOrientation(): Int
        fun getCameraPreviewWidth(): Int
        fun getCameraPreviewHeight(): Int
    }

    /**
     * Turns an x position in this layout into the child's coordinates by subtracting the child's
     * left edge, which is negative when a cropped preview overflows the layout.
     */
    fun adjustLeft(left: Int) : Int {
        var l = left
        if (childCount > 0) {
            val child = getChildAt(0)
            l -= child.left
        }
        return l
    }

    fun adjustTop(top: Int) : Int {
        var t = top
        if (childCount > 0) {
            val child = getChildAt(0)
            t -= child.top
        }
        return t
    }

    val previewWidth
        get() = if (childCount > 0) {
            val child = getChildAt(0)
            child.right - child.left
        } else {
            measuredWidth
        }

    val previewHeight
        get() = if (childCount > 0) {
            val child = getChildAt(0)
            child.bottom - child.top
        } else {
            measuredHeight
        }

    // Centers the preview, scaled either to fill or to fit this layout.
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        if (childCount > 0) {
            val width = r - l
            val height = b - t
            val previewWidth: Int
            val previewHeight: Int
            if (delegate.shouldRotatePreview()) {
                // At 90 or 270 degrees the camera's width runs along the screen's height, so the
                // two dimensions swap.
                if (delegate.getDisplayOrientation() == 90 || delegate.getDisplayOrientation() == 270) {
                    previewWidth = delegate.getCameraPreviewHeight()
                    previewHeight = delegate.getCameraPreviewWidth()
                } else {
                    previewWidth = delegate.getCameraPreviewWidth()
                    previewHeight = delegate.getCameraPreviewHeight()
                }
            } else {
                // Without rotation the child takes this layout's own size, so the scale below
                // works out to 1 in either mode.
                previewWidth = width
                previewHeight = height
            }
            // Example: a 1000x2000 layout and 1080x1920 preview give fill scale max(0.926, 1.042)
            // = 1.042, so the child spans -62 to 1062 horizontally; fit would take 0.926 and leave
            // bands above and below.
            val scale = if (delegate.shouldCropToFill()) {
                maxOf(width.toFloat() / previewWidth, height.toFloat() / previewHeight)
            } else {
                minOf(width.toFloat() / previewWidth, height.toFloat() / previewHeight)
            }
            getChildAt(0).layout(
                    width / 2 - (previewWidth * scale / 2).toInt(),
                    height / 2 - (previewHeight * scale / 2).toInt(),
                    width / 2 + (previewWidth * scale / 2).toInt(),
                    height / 2 + (previewHeight * scale / 2).toInt()
            )
        }
    }
}
