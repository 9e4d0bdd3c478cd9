/*
 * Drives the camera test screen under Robolectric: addCameras installs shadow cameras and
 * showSurface fakes the preview surface appearing. The tests then click the switch, flash and
 * shutter buttons and read the labels, the result views and the last opened camera id. setUp runs
 * addCameras before each test, and a test that needs other cameras calls it again before building
 * the activity.
 */
package com.solranix.camera

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import com.android.camera.CameraHolder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

/** Robolectric's shadow camera stands in for the device: a back camera and a front one, none held open. */
fun addCameras(vararg facings: Int) {
    // Drops whatever CameraHolder still holds before the camera list is replaced.
    CameraHolder.instance().releaseImmediately()
    ShadowCamera.clearCameraInfo()
    // The index becomes the camera id; id 0 gets orientation 90 and every other id gets 270.
    facings.forEachIndexed { id, facing ->
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().apply { this.facing = facing; orientation = if (id == 0) 90 else 270 })
    }
}

/** What the device does once the preview is on screen: its surface becomes available. */
fun showSurface(root: View) {
    val texture = findTexture(root)
    val surface = SurfaceTexture(0)
    texture.setSurfaceTexture(surface)
    // Nothing under Robolectric calls the listener, so it is invoked by hand; the !! fails if the
    // preview has not set a listener yet.
    texture.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, texture.width, texture.height)
}

/**
 * Searches depth-first: a leaf that is not a TextureView fails the ViewGroup cast, runCatching
 * turns that into null, and firstNotNullOf throws if no child yields one.
 */
private fun findTexture(view: View): TextureView = view as? TextureView
    ?: (0 until (view as ViewGroup).childCount).firstNotNullOf { runCatching { findTexture(view.getChildAt(it)) }.getOrNull() }

@RunWith(RobolectricTestRunner::class)
class CameraTest {

    @Before
    fun setUp() = addCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT)

    @Test
    fun testScreenSwitchesCamerasCyclesFlashAndStacksCaptures() {
        val controller = Robolectric.buildActivity(CameraTestActivity::class.java).setup()
        val activity = controller.get()
        val root = activity.findViewById<View>(android.R.id.content)
        // Runs what the activity posted during setup before the surface appears.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        showSurface(root)
        val switch = activity.findViewById<Button>(R.id.btn_change_camera)
        val flash = activity.findViewById<Button>(R.id.btn_flash)
        assertEquals("BACK", switch.text)
        assertEquals("OFF", flash.text)
        assertEquals(0, ShadowCamera.getLastOpenedCameraId())

        flash.performClick()
        assertEquals("ON", flash.text)
        flash.performClick()
        assertEquals("AUTO", flash.text)
        flash.performClick()
        assertEquals("OFF", flash.text)

        val results = activity.findViewById<FrameLayout>(R.id.fl_result_container)
        // Each shot adds one view to the result container, and one back press removes both.
        activity.findViewById<View>(R.id.btn_take_photo).performClick()
        activity.findViewById<View>(R.id.btn_take_photo).performClick()
        assertEquals(2, results.childCount)
        activity.onBackPressed()
        assertEquals(0, results.childCount)

        switch.performClick()
        assertEquals("FRONT", switch.text)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
    }

    @Test
    fun switchButtonIsHiddenWithOneCamera() {
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK)
        val activity = Robolectric.buildActivity(CameraTestActivity::class.java).setup().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btn_change_camera).visibility)
    }
}
