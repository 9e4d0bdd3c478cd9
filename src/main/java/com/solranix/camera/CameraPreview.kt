/*
 * Shows a live camera preview on a TextureView wrapped in a CameraPreviewLayout, and drives a
 * CameraSession for switching cameras, flash, focus, zoom and capture. A session opens only once a
 * camera mode has been applied and the texture's surface exists; whichever of the two happens
 * second calls openCamera. Closing the camera or destroying the surface stops and drops the
 * session. Touches go through an inner handler that feeds a gesture detector and a scale detector,
 * and the layout asks this view, as its delegate, for orientation and preview size.
 */
package com.solranix.camera

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.TextureView
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import com.solranix.camera.CameraParameters.Flash
import com.solranix.camera.CameraParameters.Mode
import com.solranix.core.extensions.getActivity
import kotlin.math.ceil
import kotlin.math.max

@SuppressLint("ViewConstructor")
class CameraPreview(
    val activity: Activity,
    val parameters: CameraParameters,
    defaultCameraMode: Mode = Mode.BACK,
    defaultFlashMode: Flash = Flash.OFF
) : FrameLayout(activity), TextureView.SurfaceTextureListener, CameraPreviewLayout.Delegate {

    private var mode: Mode = defaultCameraMode
    private var flash: Flash = defaultFlashMode

    val currentCameraMode: Mode get() = mode
    val currentFlashMode: Flash get() = flash

    var customOnTapAction: ((CameraPreview) -> Unit)? = null

    private var session: CameraSession? = null
    /**
     * True once a mode has been chosen and the camera should run whenever a surface exists;
     * closeCamera clears it.
     */
    private var modeApplied = false
    /**
     * Set when the texture's surface becomes available and cleared when it is destroyed;
     * openCamera does nothing while it is null.
     */
    private var surfaceTexture: SurfaceTexture? = null
    private val textureView: TextureView
    private val previewSurface: CameraPreviewLayout

    private val overlay = FocusIndicator(this)
    private var frontalFlashEnabled = false

    init {
        // FrameLayout skips draw by default, and without this call the front-flash overlay in draw
        // would never be painted.
        setWillNotDraw(false)
        textureView = TextureView(activity).also {
            it.surfaceTextureListener = this
        }
        previewSurface = CameraPreviewLayout(context, textureView, this)
        addView(previewSurface)
        setOnTouchListener(TouchGestureHandler(activity))
    }

    override fun draw(canvas: Canvas?) {
        super.draw(canvas)
        if (frontalFlashEnabled && canvas != null) {
            // Translucent white screen acts as the flash for the front camera
            canvas.drawColor(0xBBFFFFFF.toInt())
        }
    }

    fun reapplyCameraMode() {
        applyCameraMode(mode)
    }

    fun applyCameraMode(mode: Mode) {
        // Re-applying the current mode is skipped only while it is still applied; after
        // closeCamera the same mode opens again.
        if (modeApplied && mode == this.mode) return
        overlay.hide()
        var newMode = Mode.BACK
        // A FRONT request falls back to BACK when the device has no front camera.
        if (CameraSession.isFrontCameraAvailable() && mode == Mode.FRONT) {
            newMode = Mode.FRONT
        }
        // The running session is closed only when the resolved camera actually changes.
        if (session != null && newMode != this.mode) {
            closeCamera(false)
        }
        this.mode = newMode
        parameters.modeListener?.invoke(this.mode)
        modeApplied = true
        // Without a surface yet, onSurfaceTextureAvailable opens the camera later because
        // modeApplied is now true.
        surfaceTexture?.let { openCamera() }
    }

    fun toggleCamera() {
        if (mode == Mode.FRONT) {
            applyCameraMode(Mode.BACK)
        } else {
            applyCameraMode(Mode.FRONT)
        }
    }

    fun releaseCamera() {
        closeCamera(true)
    }

    fun closeCamera(releaseHolder: Boolean) {
        // Repeated closes are no-ops; clearing modeApplied also stops a later surface callback
        // from reopening the camera.
        if (!modeApplied && session == null) return
        modeApplied = false
        detachCamera(releaseHolder)
    }

    private fun detachCamera(releaseHolder: Boolean) {
        session?.stop(releaseHolder)
        session = null
    }

    fun setFlashMode(newMode: Flash) {
        // OFF is always accepted, and any other mode must be listed in parameters.flashModes.
        if (newMode != Flash.OFF) {
            val available = parameters.flashModes
            if (available == null || !available.contains(newMode)) return
        }
        flash = newMode
        session?.setFlashMode(newMode)
    }

    fun cycleFlashMode() {
        when (mode) {
            Mode.BACK -> {
                val modes = parameters.flashModes ?: return
                if (modes.isNotEmpty()) {
                    // A flash mode missing from the list gives -1, which selects modes[0]. For
                    // example, with [OFF, AUTO, ON] and ON current, index 2 is not below 2, so the
                    // cycle wraps to OFF.
                    val index = modes.indexOf(flash)
                    if (index < modes.size - 1) {
                        setFlashMode(modes[index + 1])
                    } else {
                        setFlashMode(modes[0])
                    }
                } else {
                    setFlashMode(Flash.OFF)
                }
            }
            Mode.FRONT -> {
                val modes = parameters.flashModes
                // The front camera only toggles ON and OFF, and only when more than one flash mode
                // is listed.
                if ((modes?.size ?: 0) > 1) {
                    if (flash == Flash.ON) {
                        setFlashMode(Flash.OFF)
                    } else {
                        setFlashMode(Flash.ON)
                    }
                }
            }
        }
    }

    fun capture() {
        // With no flash, the preview frame is taken straight from the texture, and the session's
        // shutter is used only if that gives null.
        if (flash == Flash.OFF) {
            val bitmap = captureBitmap()
            if (bitmap != null) {
                parameters.bitmapListener?.invoke(bitmap)
            } else {
                fireShutter(true)
            }
        } else {
            fireShutter(true)
        }
    }

    fun fireShutter(decodeBitmap: Boolean) {
        if (mode == Mode.FRONT && flash == Flash.ON) {
            setFrontalFlashEnabled(true)
            // The white overlay and full brightness get 300 ms to light the scene before the
            // picture is taken; the callback given to openSession turns them off again.
            Handler(Looper.getMainLooper()).postDelayed({ session?.takePicture(decodeBitmap) }, 300)
        } else {
            session?.takePicture(decodeBitmap)
        }
    }

    fun captureBitmap(): Bitmap? {
        textureView?.let {
            var width = it.width.toFloat()
            var height = it.height.toFloat()
            // The third value of pictureSize caps the longer side. For example, a 1080x1920 view
            // with a cap of 960 gives a scale of 0.5 and a 540x960 bitmap.
            if (max(width, height) > parameters.pictureSize.third) {
                val scale = parameters.pictureSize.third / max(width, height)
                width = ceil(width.toDouble() * scale).toFloat()
                height = ceil(scale.toDouble() * height).toFloat()
            }
            val bitmap = it.getBitmap(width.toInt(), height.toInt())
            val isFrontCamera = session?.isFrontCamera() == true
            // The back camera subtracts 90 and the front subtracts 270. A back camera with
            // jpegOrientation 90 gives 0 and returns the bitmap unchanged, while 180 gives 90, so
            // the bitmap is rotated.
            val degrees = (session?.jpegOrientation ?: 0) - (if (isFrontCamera) 270 else 90)
            return if (degrees != 0) com.android.camera.CameraUtils.rotateAndMirror(bitmap, degrees, isFrontCamera) else bitmap
        }
        return null
    }

    private fun setFrontalFlashEnabled(newValue: Boolean) {
        frontalFlashEnabled = newValue
        invalidate()
        context.getActivity()?.apply {
            window.attributes = window.attributes.also {
                // 1f forces full screen brightness, and -1f hands brightness back to the user's
                // preference.
                it.screenBrightness = if (frontalFlashEnabled) 1f else -1f
            }
        }
    }

    private fun openCamera() {
        try {
            if (session == null && surfaceTexture != null) {
                // The callback turns the front-flash overlay off when the session invokes it.
                session = CameraSession.openSession(mode, flash, parameters) { setFrontalFlashEnabled(false) }
                session?.let {
                    previewSurface.requestLayout()
                    it.setPreviewTexture(surfaceTexture!!)
                    it.start(activity)
                }

            }
        } catch (e: Exception) {
            // A session that failed to start is released, so a later open tries again.
            detachCamera(true)
            Toast.makeText(context, "Can't connect to camera", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceTexture = surface
        if (modeApplied) openCamera()
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        this.surfaceTexture = surfaceTexture
    }

    override fun onSurfaceTextureDestroyed(t: SurfaceTexture): Boolean {
        detachCamera(true)
        surfaceTexture = null
        // Returning true lets the TextureView release the SurfaceTexture itself, after the session
        // has been stopped.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        this.surfaceTexture = surfaceTexture
    }

    override fun getDisplayOrientation(): Int = session?.orientation ?: 0

    /**
     * Without a session, or before it has a preview size, the delegate methods report no rotation
     * and zero dimensions.
     */
    override fun shouldRotatePreview(): Boolean = session?.previewSize != null

    override fun getCameraPreviewWidth(): Int = session?.previewSize?.width ?: 0

    override fun getCameraPreviewHeight(): Int = session?.previewSize?.height ?: 0

    override fun shouldCropToFill(): Boolean = parameters.cropToFill

    private inner class TouchGestureHandler(context: Context) :
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener {

        private val gestureListener = object : GestureDetector.SimpleOnGestureListener() {

            override fun onDoubleTap(e: MotionEvent): Boolean {
                if (CameraSession.isFrontCameraAvailable()) {
                    toggleCamera()
                    return true
                }
                return false
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                // invoke returns Unit, which is never null, so focusing runs only when no custom
                // tap action is set.
                customOnTapAction?.invoke(this@CameraPreview) ?: focusOn(e.x.toInt(), e.y.toInt())
                return true
            }

            override fun onLongPress(e: MotionEvent) {
                focusOn(e.x.toInt(), e.y.toInt())
            }

            private fun focusOn(x: Int, y: Int) {
                session?.run {
                    // The touch point is passed through the layout's adjust methods together with
                    // its preview size, and the indicator is still shown at the raw touch point.
                    focusAt(previewSurface.adjustLeft(x), previewSurface.adjustTop(y),
                        previewSurface.previewWidth, previewSurface.previewHeight)
                }
                overlay.show(x, y)
            }

        }

        private val gestureDetector = GestureDetector(context, gestureListener)
        private val scaleDetector = ScaleGestureDetector(context, this)

        /**
         * Every event is fed to both detectors and always consumed, so a pinch and a tap can be
         * recognised from the same stream.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            gestureDetector.onTouchEvent(event)
            scaleDetector.onTouchEvent(event)
            return true
        }

        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            // The zoom changes by the frame's scale factor minus one, so a factor of 1.1 adds 0.1
            // and a factor of 0.9 subtracts 0.1.
            session?.let { it.setZoom(it.getZoom() + scaleGestureDetector.scaleFactor - 1) }
            return true
        }

        /**
         * Returning true makes the detector keep reporting onScale for this gesture.
         */
        override fun onScaleBegin(scaleGestureDetector: ScaleGestureDetector): Boolean {
            return true
        }

        override fun onScaleEnd(scaleGestureDetector: ScaleGestureDetector) {}

    }

}
