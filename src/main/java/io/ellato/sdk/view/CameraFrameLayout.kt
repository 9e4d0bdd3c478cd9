/*
 * Shows its children through a circular window. After the normal draw pass it paints an opaque
 * white bitmap over them, with a transparent circle cleared in it. The mask is cached and rebuilt
 * only when the canvas size changes, and the square sizing comes from SquareFrameLayout.
 */
package io.ellato.sdk.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet

class CameraFrameLayout : SquareFrameLayout {
    constructor(context: Context) : super(context) {
        // Without this flag, a frame layout with no background may skip draw(), so the mask would
        // never be painted.
        setWillNotDraw(false)

        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clearPaint.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setWillNotDraw(false)

        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clearPaint.style = Paint.Style.FILL
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
            super(context, attrs, defStyleAttr) {
        setWillNotDraw(false)

        clearPaint.color = Color.TRANSPARENT
        clearPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        clearPaint.style = Paint.Style.FILL
    }

    /**
     * This is initialised before any constructor body runs, because Kotlin runs property
     * initialisers right after the superclass constructor.
     */
    private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var maskBitmap: Bitmap? = null

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        updateMask(canvas.width, canvas.height)
        maskBitmap?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    }

    private fun updateMask(width: Int, height: Int) {
        maskBitmap?.also {
            if ((it.width == width) && (it.height == height))
                return
            it.recycle()
        }
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also {
            maskBitmap = it
            Canvas(it).apply{
                drawColor(Color.WHITE)
                // CLEAR makes the circle's pixels transparent. On a 400 by 400 canvas the circle
                // is centred at (200, 200) with radius 200, leaving only the corners white.
                drawCircle(
                    (width / 2).toFloat(),
                    (height / 2).toFloat(),
                    (width / 2).toFloat(),
                    clearPaint)
            }
        }
    }
}
