package io.ellato.android

import android.app.Activity
import io.ellato.StandIn
import io.ellato.sdk.CameraActivity
import io.ellato.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Before
    fun setUp() = StandIn.pointSettings()

    @Test
    fun firstLaunchOpensTheCameraAndClosesWhenItComesBackEmpty() {
        assertTrue(RuntimeEnvironment.getApplication() is EllaToApp)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component?.className)
        assertEquals(0, camera.requestCode)
        assertTrue(!camera.intent.hasExtra("layers"))

        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null)
        waitUntil { activity.isFinishing }
    }
}
