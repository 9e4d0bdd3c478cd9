/*
 * Wraps one opened camera for preview, focus and capture. The companion opens the camera through
 * CameraHolder and builds a session. start configures the parameters, sets the display
 * orientation, enables a sensor listener and starts preview; stop undoes this and releases the
 * holder. Every change reads camera.parameters, edits that copy and hands it to apply, which
 * writes it back and then reports the flash mode. The session keeps the zoom fraction, the flash
 * mode, the display orientation and the rotation/appliedRotation pair, so the JPEG rotation is
 * only rewritten when it changes.
 */
package com.solranix.camera

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Build
import android.util.Log
import android.view.OrientationEventListener
import com.android.camera.CameraHardwareException
import com.android.camera.CameraHolder
import com.android.camera.CameraManager.CameraProxy
import com.android.camera.CameraUtils
import com.solranix.camera.CameraParameters.Flash
import com.solranix.camera.CameraParameters.Mode
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor is private, so the only way to build a session is Factory.openSession, which
 * opens the camera first.
 */
class CameraSession private constructor(
    private val camera: CameraProxy,
    private var flashMode: Flash,
    private val parameters: CameraParameters,
    private val onPhotoTaken: () -> Unit,
) {

    /**
     * This is the display orientation in degrees, set by updateDisplayOrientation. It stays -1
     * until start has run, and applyRotation treats -1 as "not started yet".
     */
    var orientation = -1; private set
    /**
     * rotation is the latest JPEG rotation computed, and appliedRotation is the last value written
     * with setRotation. Comparing the two keeps the parameters from being rewritten with an
     * unchanged value.
     */
    private var rotation = -1
    private var appliedRotation = -1
    /**
     * The zoom is a fraction from 0 to 1. It is scaled to the camera's zoom steps each time
     * parameters are built.
     */
    private var zoom = 0f
    private var orientationListener: OrientationListener? = null
    private var orientationEventListener: RotationListener? = null

    /**
     * The face callback is registered only if a face listener exists when the session is built.
     * Each callback reads the current preview size, so the faces come with the frame dimensions
     * they belong to.
     */
    init {
        if (parameters.faceListener != null) {
            camera.setFaceDetectionListener { faces, _ ->
                parameters.faceListener?.invoke(faces, previewSize.width, previewSize.height)
            }
        }
    }

    fun setFlashMode(value: Flash) {
        // The mode is stored before the camera call, so configure applies it on the next start
        // even if this update throws.
        flashMode = value
        try {
            val params = camera.parameters
            if (params != null) {
                params.flashMode = value.toCameraValue(isFrontCamera())
                apply(params)
            }
        } catch (e: Exception) {
            Log.d("CameraSession", "", e)
        }
    }

    fun getZoom(): Float {
        return zoom
    }

    fun setZoom(value: Float) {
        // The value is clamped first: 1.7 becomes 1 and -0.2 becomes 0.
        zoom = max(0f, min(1f, value))
        try {
            val params = camera.parameters
            if (params != null) {
                if (params.isZoomSupported) {
                    // For example, with maxZoom 30 and zoom 0.5 the zoom index is 15.
                    params.zoom = (zoom * params.maxZoom).toInt()
                }
                // apply runs even when zoom is unsupported, so the flash listener still fires.
                apply(params)
            }
        } catch (e: Exception) {
            Log.d("CameraSession", "", e)
        }
    }

    fun setPreviewTexture(surfaceTexture: SurfaceTexture) {
        camera.setPreviewTexture(surfaceTexture)
    }

    /**
     * configure runs before updateDisplayOrientation, so on the first start orientation is still
     * -1 and applyRotation takes the display-rotation path. The RotationListener is created once
     * and reused on later starts. Face detection begins only after preview has started.
     */
    fun start(activity: Activity) {
        configure(activity)
        updateDisplayOrientation(activity)
        if (orientationEventListener == null) {
            orientationEventListener = RotationListener(activity)
        }
        if (orientationEventListener != null) orientationEventListener!!.enable()
        camera.startPreview()
        if (parameters.faceListener != null) camera.startFaceDetection()
    }

    fun stop(releaseHolder: Boolean) {
        // The sensor listener is disabled first, so no rotation update reaches a camera whose
        // preview has stopped. release is called whether or not releaseImmediately was.
        if (orientationEventListener != null) orientationEventListener!!.disable()
        camera.stopPreview()
        if (releaseHolder) CameraHolder.instance().releaseImmediately()
        CameraHolder.instance().release()
    }

    fun isFrontCamera(): Boolean {
        return camera.cameraId == Mode.FRONT.cameraIndex
    }

    /**
     * The size is read from the camera on every access, so it reflects whatever configure chose.
     */
    val previewSize: Camera.Size
        get() {
            val params = camera.parameters
            return params.previewSize
        }

    val jpegOrientation: Int
        get() = parameters.forceOrientation ?: appliedRotation

    /**
     * Nothing happens when the device supports neither metering nor focus areas. Otherwise the
     * focus mode is switched to auto, which stays in place until the next configure. A single area
     * with weight 1000 is set around the mapped tap point, and an autoFocus pass is triggered with
     * a callback that ignores the result.
     */
    fun focusAt(x: Int, y: Int, previewWidth: Int, previewHeight: Int) {
        try {
            val params = camera.parameters
            if (params != null) {
                val useMetering = CameraUtils.isMeteringAreaSupported(params)
                val useFocusAreas = CameraUtils.isFocusAreaSupported(params)
                if (useMetering || useFocusAreas) {
                    applyAutoFocus(params)
                    val point = CameraUtils.calculateFocusPoint(x, y, previewWidth, previewHeight, isFrontCamera(), orientation)
                    val focusX = point.x
                    val focusY = point.y
                    // The tap area is 10% of the preview size, so a 1280x720 preview gives a
                    // 128x72 area.
                    var focusWidth = (0.1f * params.previewSize.width).toInt()
                    var focusHeight = (0.1f * params.previewSize.height).toInt()
                    if (useMetering) {
                        val focusRect = Rect()
                        CameraUtils.calculateTapArea(focusWidth, focusHeight, 1f, focusX, focusY, focusRect)
                        val focusArea = Camera.Area(focusRect, 1000)
                        params.meteringAreas = listOf(focusArea)
                    }
                    if (useFocusAreas) {
                        val focusRect = Rect()
                        CameraUtils.calculateTapArea(focusWidth, focusHeight, 1f, focusX, focusY, focusRect)
                        val focusArea = Camera.Area(focusRect, 1000)
                        params.focusAreas = listOf(focusArea)
                    }
                    apply(params)
                    camera.autoFocus { _, _ -> }
                }
            }
        } catch (e: Exception) {
            Log.d("CameraSession", "", e)
        }
    }

    fun takePicture(decodeBitmap: Boolean) {
        // Only the JPEG callback is passed; the shutter, raw and postview callbacks are null.
        // onPhotoTaken runs before the data is delivered. decodeBitmap chooses between a decoded
        // bitmap for bitmapListener and the raw JPEG bytes for pictureCallback. If the chosen
        // listener is null, the picture is dropped.
        camera.takePicture(null, null, null, { data, _ ->
            onPhotoTaken()
            if (decodeBitmap) parameters.bitmapListener?.invoke(CameraUtils.decodeCameraBitmap(data, isFrontCamera()))
            else parameters.pictureCallback?.invoke(data, isFrontCamera())
        })
    }

    /**
     * All settings are collected in one parameters object and written once at the end. Scene mode
     * is set first, so the values set after it are the last ones written.
     */
    private fun configure(activity: Activity) {
        val params = camera.parameters
        if (params != null) {
            applySceneMode(params)
            params.pictureFormat = ImageFormat.JPEG
            params.previewFormat = ImageFormat.YV12

            applyRotation(activity, params)
            applyAntibanding(params)
            applyWhiteBalance(params)
            setRearLensDistortionCorrection(params, parameters.mirror)
            applyVideoStabilization(params)
            applyContinuousFocus(params)
            params.flashMode = flashMode.toCameraValue(isFrontCamera())
            if (params.isZoomSupported) {
                params.zoom = (zoom * params.maxZoom).toInt()
            }
            // The three values of the requested size triple are passed through as they are. If no
            // size is found, the camera keeps its current preview size, and the same holds for the
            // picture size below.
            val previewSize = CameraUtils.getOptimalPreviewSize(
                params,
                parameters.previewSize.first,
                parameters.previewSize.second,
                parameters.previewSize.third
            )
            if (previewSize != null) {
                params.setPreviewSize(previewSize.width, previewSize.height)
            }
            val pictureSize = CameraUtils.getOptimalPictureSize(
                params,
                parameters.pictureSize.first,
                parameters.pictureSize.second,
                parameters.pictureSize.third
            )
            if (pictureSize != null) {
                params.setPictureSize(pictureSize.width, pictureSize.height)
            }
            val previewFrameRate = CameraUtils.selectPreviewFpsRange(params)
            if (previewFrameRate != null) {
                // The two entries of the chosen range are passed as the minimum and maximum fps.
                params.setPreviewFpsRange(previewFrameRate[0], previewFrameRate[1])
            }
            apply(params)
        }
    }

    /**
     * Errors from setParameters are logged and swallowed, so callers carry on. The flash listener
     * is told the stored flashMode after every call, even a failed one.
     */
    private fun apply(params: Camera.Parameters) {
        try {
            camera.setParameters(params)
        } catch (t: Throwable) {
            Log.e("CameraSession", "", t)
        }
        parameters.flashListener?.invoke(flashMode)
    }

    private fun applyAntibanding(params: Camera.Parameters) {
        ifSupported(params.supportedAntibanding, Camera.Parameters.ANTIBANDING_AUTO) {
            params.antibanding = it
        }
    }

    private fun applyWhiteBalance(params: Camera.Parameters) {
        ifSupported(params.supportedWhiteBalance, Camera.Parameters.WHITE_BALANCE_AUTO) {
            params.whiteBalance = it
        }
    }

    private fun applySceneMode(params: Camera.Parameters) {
        ifSupported(params.supportedSceneModes, Camera.Parameters.SCENE_MODE_AUTO) { params.sceneMode = it }
    }

    private fun applyVideoStabilization(params: Camera.Parameters) {
        if (params.isVideoStabilizationSupported && Build.PRODUCT != "volantis") {
            params.videoStabilization = true
        }
    }

    private fun applyContinuousFocus(params: Camera.Parameters) {
        ifSupported(params.supportedFocusModes, Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) {
            params.focusMode = it
        }
    }

    private fun applyAutoFocus(params: Camera.Parameters) {
        ifSupported(params.supportedFocusModes, Camera.Parameters.FOCUS_MODE_AUTO) {
            params.focusMode = it
        }
    }

    private fun setRearLensDistortionCorrection(p: Camera.Parameters, mirror: Boolean) {
        // This is a plain string key that follows parameters.mirror. Any error is ignored, so a
        // camera without the key still configures.
        try {
            p["rear-lens-distortion-correction"] = if (mirror) "on" else "off"
        } catch (x: Throwable) {
        }
    }

    private fun updateDisplayOrientation(activity: Activity) {
        // The display orientation comes from the screen rotation and the camera id, and it turns
        // the preview to match.
        val displayRotation = CameraUtils.getDisplayRotation(activity)
        orientation = CameraUtils.getDisplayOrientation(displayRotation, camera.cameraId)
        camera.setDisplayOrientation(orientation)
    }

    private fun applyRotation(activity: Activity, params: Camera.Parameters) {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(camera.cameraId, info)
        if (activity.requestedOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            || orientation == -1
        ) {
            // The display turns against the device, so its rotation in degrees is turned back
            // into the device orientation that getJpegRotation takes.
            val displayRotation = CameraUtils.getDisplayRotation(activity)
            // For example, a display rotation of 90 passes 270 to getJpegRotation, and 0 passes 0.
            val deviceRotation = CameraUtils.getJpegRotation((360 - displayRotation) % 360, camera.cameraId)
            setDeviceRotation(deviceRotation)
        } else {
            // Front-facing cameras are mirrored, so the rotation runs the other way
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // For example, an orientation of 90 gives 270 here, while a back camera keeps 90.
                setDeviceRotation((360 - orientation) % 360)
            } else {
                setDeviceRotation(orientation)
            }
        }
        // The rotation is written only when it differs from the last value applied, so repeated
        // starts leave it alone.
        if (appliedRotation != rotation) {
            params.setRotation(rotation)
            appliedRotation = rotation
        }
    }

    private fun setDeviceRotation(deviceRotation: Int) {
        rotation = deviceRotation
        if (orientationListener != null) {
            // When the rotation is unknown (-1), the listener receives 90.
            orientationListener!!.onRotation(if (rotation != -1) rotation else 90)
        }
    }

    /**
     * Tracks device rotation from the sensor. It maps each reading to a JPEG rotation and writes
     * that rotation into the camera straight away, but only when it changes. The constructor
     * disables it, so it stays idle until start enables it.
     */
    private inner class RotationListener(context: Context) : OrientationEventListener(context) {

        private var mEnabled = false

        init {
            disable()
        }

        override fun onOrientationChanged(deviceOrientation: Int) {
            // Readings the sensor cannot resolve are skipped, so the last rotation is kept.
            if (deviceOrientation == ORIENTATION_UNKNOWN) return
            val forceOrientation = parameters.forceOrientation
            // When parameters.forceOrientation is set, it replaces the sensor reading.
            val newDeviceRotation = CameraUtils.getJpegRotation(
                forceOrientation ?: deviceOrientation,
                camera.cameraId
            )
            if (newDeviceRotation != rotation) {
                setDeviceRotation(newDeviceRotation)
                try {
                    val params = camera.parameters
                    if (params != null) {
                        params.setRotation(rotation)
                        apply(params)
                    }
                } catch (t: Throwable) {
                    Log.e("CameraSession", "", t)
                }
                // appliedRotation is updated after the attempt whether or not apply succeeded.
                appliedRotation = rotation
            }
        }

        override fun enable() {
            mEnabled = true
            super.enable()
        }

        override fun disable() {
            mEnabled = false
            super.disable()
        }
    }

    companion object Factory {

        /**
         * A front camera id of -1 means no front camera was found.
         */
        fun isFrontCameraAvailable() = CameraHolder.instance().frontCameraId != -1

        fun isMultipleCameras(): Boolean {
            val cameraHolder = CameraHolder.instance()
            return cameraHolder.numberOfCameras > 1
        }

        /**
         * The camera for the mode's index is opened before the session exists. A
         * CameraHardwareException from open propagates to the caller.
         */
        @Throws(CameraHardwareException::class)
        fun openSession(
            mode: Mode,
            flashMode: Flash,
            parameters: CameraParameters,
            onPhotoTaken: () -> Unit
        ): CameraSession {
            val camera = CameraHolder.instance().open(mode.cameraIndex)
            return CameraSession(camera, flashMode, parameters, onPhotoTaken)
        }

        /**
         * The block runs only when the supported list is non-null and contains the value;
         * otherwise the parameter is left unchanged.
         */
        private fun ifSupported(list: List<String>?, value: String, block: (String) -> Unit) {
            if (list != null && list.contains(value)) {
                block(value)
            }
        }
    }
}
