package io.ellato

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solranix.camera.addCameras
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The start (see the README): runs the app as Android does, under Robolectric: the Application
 * from the manifest, then its launcher activity, and each screen of this app that one starts.
 * For every screen it prints the texts on it and writes a PNG of its window to app/target/.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        StandIn.pointSettings()
        addCameras(Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT)
        val app = RuntimeEnvironment.getApplication()
        var intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        var screen = 1
        // An intent without an explicit component, or one for another package, ends the walk.
        while (intent != null && intent.component?.packageName == app.packageName) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            // The condition never holds, so this always times out; runCatching turns it into a
            // fixed two seconds of looper pumping.
            runCatching { waitUntil(2_000) { false } } // lets background work (app info, images) arrive
            val window = activity.window.decorView
            println("== screen $screen: ${type.simpleName}")
            texts(window).forEach { println("   $it") }
            val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
            window.draw(Canvas(bitmap)) // starts Fresco's fade-in of the loaded images
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)) // runs the clock past the fade
            window.draw(Canvas(bitmap))
            // Screens are numbered from 1 in visit order and named by activity class.
            val png = File("target/start-$screen-${type.simpleName}.png").absoluteFile
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("   window: $png")
            // Null when the screen started nothing.
            intent = shadowOf(activity).nextStartedActivity
            screen++
        }
    }

    /**
     * Only visible views count: a hidden group hides its whole subtree, TextView subclasses such
     * as buttons are included, and blank texts are skipped.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
