/*
 * Runs CameraActivity under Robolectric with a back and a front camera registered, and checks face
 * guidance, capture, upload failures and the camera permission flow. open grants the permission
 * and shows the preview surface. faces then reaches the FaceDetectionListener set on the
 * android.hardware.Camera, through the preview's session and CameraProxy, and calls it with chosen
 * rectangles. The status text tells which hint or step the activity is in. The permission tests
 * answer the request through answerPermission, which also sets whether Android would show a
 * rationale, the flag that separates a plain denial from a final one.
 */
package io.ellato.sdk

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.hardware.Camera
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.camera.CameraManager
import com.solranix.camera.CameraPreview
import com.solranix.camera.addCameras
import com.solranix.camera.showSurface
import io.ellato.StandIn
import io.ellato.sdk.util.ImageUploader
import io.ellato.answerPermissions
import io.ellato.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.pointSettings()
        // Registered in this order; the first test expects the activity to open id 1, the front
        // camera.
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT)
    }

    private fun open(): CameraActivity {
        shadowOf(app).grantPermissions(CAMERA)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        // Lets posted start-up work run before the container is passed to showSurface.
        shadowOf(Looper.getMainLooper()).idle()
        showSurface(activity.findViewById(R.id.fl_camera_container))
        return activity
    }

    private fun status(activity: Activity) = activity.findViewById<TextView>(R.id.tv_status).text.toString()

    /** What the camera reports: one face in its -1000..1000 coordinates. */
    private fun faces(activity: Activity, vararg rects: Rect) {
        val preview = activity.findViewById<FrameLayout>(R.id.fl_camera_container).getChildAt(0) as CameraPreview
        // Reflection walks session, then camera, then mFaceListener: the preview's session holds
        // the CameraProxy, whose camera is the android.hardware.Camera carrying the listener.
        val session = ReflectionHelpers.getField<Any>(preview, "session")
        val camera = ReflectionHelpers.getField<CameraManager.CameraProxy>(session, "camera").camera
        val listener = ReflectionHelpers.getField<Camera.FaceDetectionListener>(camera, "mFaceListener")
        Thread.sleep(200) // past the 150 ms rate limit on faces
        // Every face gets score 100 and the given rect, and a call with no rects reports no face.
        // The looper is then idled 200 ms so the status update shows.
        listener.onFaceDetection(rects.map { Camera.Face().apply { rect = it; score = 100 } }.toTypedArray(), camera)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }

    @Test
    fun aSteadyFaceIsCapturedUploadedAndReturned() {
        val activity = open()
        assertEquals("front camera", 1, ShadowCamera.getLastOpenedCameraId())
        // A centred 600 by 600 face in the 2000-wide range passes both the margin and size checks
        // and starts the photo.
        faces(activity, Rect(-300, -300, 300, 300))
        assertEquals(app.getString(R.string.sf_camera_taking_photo), status(activity))
        // Two seconds of looper time let the capture and upload finish. The activity then returns
        // layers starting with face_ and 8 sticker ids.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        waitUntil { activity.isFinishing }
        val result = shadowOf(activity).resultIntent
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(result.getStringExtra("layers")!!.startsWith("face_"))
        assertEquals(8, result.getIntArrayExtra("stickers")!!.size)
    }

    @Test
    fun faceRules() {
        val activity = open()
        // This face spans x from -900 to -300, reaching within 100 of the left edge, and is
        // refused. A centred 400-wide face is then refused as too small, while the 600-wide face
        // above passed, so the size limit lies between the two.
        faces(activity, Rect(-900, -300, -300, 300))
        assertEquals("past the margin", app.getString(R.string.sf_camera_move_face), status(activity))
        faces(activity, Rect(-200, -200, 200, 200))
        assertEquals("too small", app.getString(R.string.sf_camera_move_closer), status(activity))
        faces(activity)
        assertEquals("no face", app.getString(R.string.sf_camera_move_face), status(activity))
        // Three seconds without a steady face bring no capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse("no capture without a steady face", activity.isFinishing)
    }

    @Test
    fun aFailedUploadOrAnUnreadableAnswerShowsTheCameraAgain() {
        // Three failing answers: nothing listening on port 1, an answer that is not JSON, and a
        // missing path. Each must show the upload error toast and keep the camera open.
        for (url in listOf("http://127.0.0.1:1/api/process", "${StandIn.url}/api/png/not-json", "${StandIn.url}/api/missing")) {
            ImageUploader.processUrl = url
            val activity = open()
            // In this test, a tap on the status text is what leads to the upload.
            activity.findViewById<View>(R.id.tv_status).performClick()
            waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.sf_photo_upload_error) }
            assertFalse(activity.isFinishing)
            // Clears toasts so the next URL's wait is not met by this one's toast.
            ShadowToast.reset()
        }
    }

    private fun answerPermission(activity: Activity, granted: Boolean, askAgain: Boolean) {
        // The rationale flag is set before the answer, since it decides whether a denial may be
        // asked again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(CAMERA, askAgain)
        // Only CAMERA may have been requested.
        assertEquals(listOf(CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // A grant is also recorded in the shadow, so later permission checks agree with the
        // answer.
        if (granted) shadowOf(app).grantPermissions(CAMERA)
        answerPermissions(activity, granted)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun permissionWaitingDeniedRetryAndDeniedForGood() {
        shadowOf(app).denyPermissions(CAMERA)
        val activity = Robolectric.buildActivity(CameraActivity::class.java).setup().get()
        val waiting = activity.findViewById<View>(R.id.tv_waiting_access)
        val enable = activity.findViewById<View>(R.id.tv_enable_access)
        // Before any answer, the waiting text shows.
        assertEquals(View.VISIBLE, waiting.visibility)

        answerPermission(activity, granted = false, askAgain = true)
        assertEquals(View.VISIBLE, enable.visibility)
        assertEquals(View.GONE, waiting.visibility)
        // After a denial that may be asked again, tapping the enable button brings back the
        // waiting text.
        enable.performClick()
        assertEquals(View.VISIBLE, waiting.visibility)

        answerPermission(activity, granted = false, askAgain = false)
        // A denial without a rationale is final. After the 200 ms idle, the enable button opens
        // this app's details page in Settings, addressed by a package: URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        enable.performClick()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:" + app.packageName, settings.dataString)
    }

    @Test
    fun grantingThePermissionOpensThePreview() {
        shadowOf(app).denyPermissions(CAMERA)
        val activity = Robolectric.buildActivity(CameraActivity::class.java, Intent().putExtra("layers", "x")).setup().get()
        answerPermission(activity, granted = true, askAgain = false)
        // Granting hides the permission stub and shows the navigation icon.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fl_permissions_stub).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.iv_navigation_icon).visibility)
    }
}
