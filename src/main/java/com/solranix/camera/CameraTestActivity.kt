/*
 * Demo screen that adds a CameraPreview built from CameraParameters to a container and wires
 * buttons to capture, switch camera and change flash. Mode and flash callbacks relabel the
 * buttons, and images from bitmapListener or decoded from pictureCallback data are stacked as
 * full-size views in a result container. The camera is released in onPause and its mode reapplied
 * in onResume, and back first clears any shown results.
 */
package com.solranix.camera

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.android.camera.ImageUtils
import com.solranix.camera.CameraParameters.Flash.AUTO
import com.solranix.camera.CameraParameters.Flash.OFF
import com.solranix.camera.CameraParameters.Flash.ON
import com.solranix.camera.CameraParameters.Flash.TORCH
import com.solranix.camera.CameraParameters.Mode.BACK
import com.solranix.camera.CameraParameters.Mode.FRONT

class CameraTestActivity : Activity() {

    private var resultContainer: FrameLayout? = null
    private var cameraContainer: FrameLayout? = null
    private var cameraView: CameraPreview? = null
    private var changeCameraButton: Button? = null
    private var flashButton: Button? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_camera_test)

        resultContainer = findViewById(R.id.fl_result_container)
        cameraContainer = findViewById(R.id.fl_camera_container)

        val takePhotoButton = findViewById<View>(R.id.btn_take_photo)
        // cameraView is still null here, but it is assigned later in onCreate, before any click
        // can be handled.
        takePhotoButton?.setOnClickListener { cameraView?.capture() }

        changeCameraButton = findViewById(R.id.btn_change_camera)
        flashButton = findViewById(R.id.btn_flash)

        // The switch button is only wired when CameraSession reports more than one camera;
        // otherwise it is removed from the layout.
        if (CameraSession.isMultipleCameras()) {
            changeCameraButton?.setOnClickListener { cameraView?.toggleCamera() }
        } else {
            changeCameraButton?.visibility = View.GONE
        }
        flashButton?.setOnClickListener {
            cameraView?.cycleFlashMode()
        }

        val cameraParameters = CameraParameters(
                modeListener = { changeCameraButton?.text = when (it) { BACK -> "BACK"; FRONT -> "FRONT" } },
                flashListener = { flashButton?.text = when (it) { AUTO -> "AUTO"; ON -> "ON"; OFF -> "OFF"; TORCH -> "TORCH" } },
                bitmapListener = { showBitmap(it) },
                pictureCallback = { data, mirror -> showBitmap(ImageUtils.decodeJpeg(data, mirror)) },
                flashModes = arrayOf(OFF, ON, AUTO)
        )
        cameraView = CameraPreview(this, cameraParameters)
        cameraContainer?.addView(cameraView)
    }

    override fun onResume() {
        super.onResume()
        cameraView?.reapplyCameraMode()
    }

    override fun onPause() {
        cameraView?.releaseCamera()
        super.onPause()
    }

    override fun onBackPressed() {
        // Back leaves the activity only when no result image is shown; otherwise one press removes
        // every stacked image at once.
        if (resultContainer?.childCount == 0) {
            super.onBackPressed()
        } else {
            resultContainer?.removeAllViews()
        }
    }

    /**
     * A null bitmap, such as a null result from decodeJpeg, is ignored; each non-null one adds a
     * new image view above earlier ones.
     */
    private fun showBitmap(bitmap: Bitmap?) {
        if (bitmap != null) {
            val image = ImageView(this)
            image.setImageBitmap(bitmap)
            val params = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            resultContainer?.addView(image, params)
        }
    }
}
