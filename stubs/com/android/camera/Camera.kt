// Stand-in for the AOSP camera helpers (com.android.camera) that com.solranix.camera calls: no
// registry serves them, so this is a small working replacement on android.hardware.Camera with
// only the members the camera library uses.
package com.android.camera

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.os.Handler
import android.os.Looper
import android.view.OrientationEventListener
import android.view.Surface
import kotlin.math.abs

class CameraHardwareException(cause: Throwable) : Exception(cause)

object CameraManager {
    /** One opened camera; the session talks to the device only through this. */
    class CameraProxy(internal val camera: Camera, val cameraId: Int) {
        /**
         * Each call goes straight to the Camera on the caller's thread, whereas AOSP's
         * CameraManager.CameraProxy runs its calls on its own camera handler thread and waits for
         * them.
         */
        val parameters: Camera.Parameters get() = camera.parameters
        fun setParameters(params: Camera.Parameters) { camera.parameters = params }
        fun setPreviewTexture(texture: SurfaceTexture) = camera.setPreviewTexture(texture)
        fun setDisplayOrientation(degrees: Int) = camera.setDisplayOrientation(degrees)
        fun setFaceDetectionListener(listener: Camera.FaceDetectionListener) = camera.setFaceDetectionListener(listener)
        fun startPreview() = camera.startPreview()
        fun stopPreview() = camera.stopPreview()
        fun startFaceDetection() = camera.startFaceDetection()
        fun autoFocus(callback: Camera.AutoFocusCallback) = camera.autoFocus(callback)
        fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?,
                        postview: Camera.PictureCallback?, jpeg: Camera.PictureCallback) =
            camera.takePicture(shutter, raw, postview, jpeg)
    }
}

/** Holds the one open camera; release() keeps it open a few seconds so a quick reopen reuses it. */
class CameraHolder private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var proxy: CameraManager.CameraProxy? = null

    val numberOfCameras: Int get() = Camera.getNumberOfCameras()
    val frontCameraId: Int get() = findFacing(Camera.CameraInfo.CAMERA_FACING_FRONT)
    val backCameraId: Int get() = findFacing(Camera.CameraInfo.CAMERA_FACING_BACK)

    @Throws(CameraHardwareException::class)
    fun open(cameraId: Int): CameraManager.CameraProxy {
        handler.removeCallbacksAndMessages(null)
        proxy?.let { if (it.cameraId == cameraId) return it }
        releaseImmediately()
        val camera = try {
            Camera.open(cameraId)
        } catch (e: RuntimeException) {
            throw CameraHardwareException(e)
        }
        return CameraManager.CameraProxy(camera, cameraId).also { proxy = it }
    }

    /**
     * Always waits KEEP_OPEN_MILLIS before releasing, and an open() of the same id in that time
     * cancels the release. AOSP's CameraHolder releases at once unless keep() was called first.
     */
    fun release() {
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ releaseImmediately() }, KEEP_OPEN_MILLIS)
    }

    fun releaseImmediately() {
        proxy?.camera?.release()
        proxy = null
    }

    private fun findFacing(facing: Int): Int {
        val info = Camera.CameraInfo()
        for (id in 0 until numberOfCameras) {
            Camera.getCameraInfo(id, info)
            if (info.facing == facing) return id
        }
        return -1
    }

    companion object {
        private const val KEEP_OPEN_MILLIS = 3000L
        private val holder = CameraHolder()
        fun instance() = holder
    }
}

object CameraUtils {
    /** The supported size closest in shape to width x height whose longer side fits the limit. */
    fun getOptimalPreviewSize(params: Camera.Parameters, width: Int, height: Int, limit: Int) =
        optimalSize(params.supportedPreviewSizes, width, height, limit)

    fun getOptimalPictureSize(params: Camera.Parameters, width: Int, height: Int, limit: Int) =
        optimalSize(params.supportedPictureSizes, width, height, limit)

    private fun optimalSize(sizes: List<Camera.Size>?, width: Int, height: Int, limit: Int): Camera.Size? {
        val ratio = maxOf(width, height).toDouble() / minOf(width, height)
        return sizes?.filter { maxOf(it.width, it.height) <= limit }
            ?.minWithOrNull(compareBy<Camera.Size> { abs(maxOf(it.width, it.height).toDouble() / minOf(it.width, it.height) - ratio) }
                .thenByDescending { it.width * it.height })
    }

    /** The range with the highest maximum frame rate, then the highest minimum. */
    fun selectPreviewFpsRange(params: Camera.Parameters): IntArray? =
        params.supportedPreviewFpsRange?.maxWithOrNull(compareBy<IntArray> { it[1] }.thenBy { it[0] })

    fun getDisplayRotation(activity: Activity): Int = when (activity.windowManager.defaultDisplay.rotation) {
        Surface.ROTATION_90 -> 90
        Surface.ROTATION_180 -> 180
        Surface.ROTATION_270 -> 270
        else -> 0
    }

    fun getDisplayOrientation(displayRotation: Int, cameraId: Int): Int {
        val info = cameraInfo(cameraId)
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (360 - (info.orientation + displayRotation) % 360) % 360
        else (info.orientation - displayRotation + 360) % 360
    }

    /** The rotation a picture needs for a device held at the given orientation. */
    fun getJpegRotation(orientation: Int, cameraId: Int): Int {
        val info = cameraInfo(cameraId)
        if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) return info.orientation
        val rounded = (orientation + 45) / 90 * 90 % 360
        return if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) (info.orientation - rounded + 360) % 360
        else (info.orientation + rounded) % 360
    }

    fun isMeteringAreaSupported(params: Camera.Parameters) = params.maxNumMeteringAreas > 0

    fun isFocusAreaSupported(params: Camera.Parameters) = params.maxNumFocusAreas > 0 &&
            params.supportedFocusModes?.contains(Camera.Parameters.FOCUS_MODE_AUTO) == true

    /** Maps a point on the preview to the camera's -1000..1000 coordinates. */
    fun calculateFocusPoint(x: Int, y: Int, previewWidth: Int, previewHeight: Int, mirror: Boolean, orientation: Int): Point {
        val matrix = Matrix()
        matrix.setScale(if (mirror) -1f else 1f, 1f)
        matrix.postRotate(orientation.toFloat())
        matrix.postScale(previewWidth / 2000f, previewHeight / 2000f)
        matrix.postTranslate(previewWidth / 2f, previewHeight / 2f)
        val inverse = Matrix()
        matrix.invert(inverse)
        val point = floatArrayOf(x.toFloat(), y.toFloat())
        inverse.mapPoints(point)
        return Point(point[0].toInt(), point[1].toInt())
    }

    /** A width x height area (times scale) centred on x, y and kept inside -1000..1000. */
    fun calculateTapArea(width: Int, height: Int, scale: Float, x: Int, y: Int, rect: Rect) {
        val halfWidth = (width * scale / 2).toInt()
        val halfHeight = (height * scale / 2).toInt()
        val left = (x - halfWidth).coerceIn(-1000, 1000 - 2 * halfWidth)
        val top = (y - halfHeight).coerceIn(-1000, 1000 - 2 * halfHeight)
        RectF(left.toFloat(), top.toFloat(), (left + 2 * halfWidth).toFloat(), (top + 2 * halfHeight).toFloat()).round(rect)
    }

    fun decodeCameraBitmap(data: ByteArray, mirror: Boolean): Bitmap = ImageUtils.decodeJpeg(data, mirror)!!

    fun rotateAndMirror(bitmap: Bitmap, degrees: Int, mirror: Boolean): Bitmap {
        val matrix = Matrix()
        if (mirror) matrix.postScale(-1f, 1f)
        matrix.postRotate(degrees.toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun cameraInfo(cameraId: Int) = Camera.CameraInfo().also { Camera.getCameraInfo(cameraId, it) }
}

object ImageUtils {
    fun decodeJpeg(data: ByteArray, mirror: Boolean): Bitmap? {
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return null
        return if (mirror) CameraUtils.rotateAndMirror(bitmap, 0, true) else bitmap
    }
}
