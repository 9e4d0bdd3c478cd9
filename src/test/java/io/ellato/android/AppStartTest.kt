/*
 * Starts MainActivity from the manifest's launcher intent with StandIn settings and checks how the
 * app starts. It covers SDK setup, the camera request on a first launch, how camera and editor
 * results are stored in SharedPrefsStore and rebuilt into the main list, and the promo row. The
 * list is read through its adapter's view types, and stored results survive a relaunch within one
 * test.
 */
package io.ellato.android

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.facebook.FacebookSdk
import com.facebook.drawee.backends.pipeline.Fresco
import com.solranix.core.NetworkStateReceiver
import com.solranix.core.SharedPrefsStore
import io.ellato.StandIn
import io.ellato.sdk.CameraActivity
import io.ellato.waitUntil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Uses the same preferences file the app writes, so assertions read what MainActivity stored.
     */
    private val prefs = SharedPrefsStore(app, "ellato_prefs")

    @Before
    fun setUp() = StandIn.pointSettings()

    /** The launcher activity from the manifest, started the way Android starts it. */
    private fun launch(): ActivityController<MainActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        // Pops started intents left over from earlier launches, so a new launch's checks see only
        // its own.
        while (shadowOf(app).nextStartedActivity != null) Unit
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    private fun types(activity: Activity): List<Int> {
        val adapter = activity.findViewById<RecyclerView>(R.id.rv_main).adapter!!
        return (0 until adapter.itemCount).map { adapter.getItemViewType(it) }
    }

    /**
     * Answers request code 0, the camera, with layers and sticker ids.
     */
    private fun cameraResult(activity: Activity, layers: String, vararg stickers: Int) = shadowOf(activity)
        .callOnActivityResult(0, Activity.RESULT_OK, Intent().putExtra("layers", layers).putExtra("stickers", stickers))

    @Test
    fun appStartSetsUpTheSdksAndTheImagePipeline() {
        assertTrue(app is EllaToApp)
        assertEquals(app, EllaToApp.appContext)
        assertTrue(Fresco.hasBeenInitialized())
        assertTrue(FacebookSdk.isInitialized())
        // The receiver is registered on the Application during its start.
        assertTrue(shadowOf(app).registeredReceivers.any { it.broadcastReceiver is NetworkStateReceiver })
    }

    @Test
    fun firstLaunchOpensTheCameraAndClosesWhenItComesBackEmpty() {
        // With no stored layers, the launch asks CameraActivity for a result, and a cancelled
        // result finishes MainActivity.
        val activity = launch().get()
        val camera = shadowOf(activity).nextStartedActivityForResult
        assertEquals(CameraActivity::class.java.name, camera.intent.component?.className)
        assertEquals(0, camera.requestCode)
        assertFalse(camera.intent.hasExtra("layers"))
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_CANCELED, null)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aCameraResultIsStoredAndShownAndARelaunchRebuildsIt() {
        // No server listens on port 1, so app info fails and no promo row joins the list.
        AppInfoCallable.url = "http://127.0.0.1:1/app_info"
        val activity = launch().get()
        cameraResult(activity, "face_a", 11, 12, 13, 14)
        waitUntil { types(activity).isNotEmpty() }
        // With four stickers the rows are types 1 and 2, two stickers, type 3, then two stickers;
        // types 1, 2 and 3 take both columns and each sticker takes one.
        assertEquals(listOf(1, 2, 0, 0, 3, 0, 0), types(activity))
        assertEquals("face_a", prefs.getString("layers"))
        assertArrayEquals(intArrayOf(11, 12, 13, 14), prefs.getIntArray("stickers"))
        val grid = activity.findViewById<RecyclerView>(R.id.rv_main).layoutManager as GridLayoutManager
        assertEquals(listOf(2, 2, 1, 1, 2, 1, 1), (0 until 7).map { grid.spanSizeLookup.getSpanSize(it) })
        val list = activity.findViewById<RecyclerView>(R.id.rv_main)
        val divider = activity.findViewById<View>(R.id.status_bar_divider)
        waitUntil { list.childCount > 0 }
        // The top offset that the grid's decorations give the row at that position.
        fun spacingAbove(position: Int) = grid.getTopDecorationHeight(list.findViewHolderForAdapterPosition(position)!!.itemView)
        assertEquals("the face header has no spacing", 0, spacingAbove(0))
        assertTrue("stickers and the sharing panel do", spacingAbove(2) > 0 && spacingAbove(4) > 0)
        list.scrollBy(0, 300)
        assertEquals("the divider shows once the list scrolls", View.VISIBLE, divider.visibility)
        list.scrollBy(0, -300)
        assertEquals(View.INVISIBLE, divider.visibility)

        val again = launch().get()
        // Stored layers skip the camera and rebuild the same rows.
        assertNull("no camera on a relaunch", shadowOf(again).nextStartedActivity)
        waitUntil { types(again) == listOf(1, 2, 0, 0, 3, 0, 0) }
    }

    @Test
    fun anEditorResultChangesTheLayersOnly() {
        val activity = launch().get()
        cameraResult(activity, "face_a", 11, 12)
        // Request code 1 carries layers only, so the stored stickers stay.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, Intent().putExtra("layers", "face_b"))
        assertEquals("face_b", prefs.getString("layers"))
        assertArrayEquals(intArrayOf(11, 12), prefs.getIntArray("stickers"))
    }

    private fun promoTitle(activity: Activity) = activity.findViewById<RecyclerView>(R.id.rv_main)
        .findViewById<TextView?>(R.id.tv_promo_title)?.text?.toString()

    @Test
    fun anUnseenPromoShowsAtTheTopAndClosingMarksItSeen() {
        val activity = launch().get()
        cameraResult(activity, "face_a", 11, 12, 13)
        waitUntil { types(activity).firstOrNull() == 4 }
        // With three stickers, promo row 4 sits on top, with two stickers before type 3 and one
        // after.
        assertEquals(listOf(4, 1, 2, 0, 0, 3, 0), types(activity))
        waitUntil { promoTitle(activity) == "New stickers" }

        // The promo button starts an activity whose data is the promo link.
        activity.findViewById<View>(R.id.tv_promo_button).performClick()
        assertEquals("https://ellato.example/promo/7", shadowOf(activity).nextStartedActivity.dataString)

        // Closing removes the promo row at once.
        activity.findViewById<View>(R.id.iv_promo_close).performClick()
        assertEquals(listOf(1, 2, 0, 0, 3, 0), types(activity))

        val again = launch().get()
        shadowOf(again).callOnActivityResult(0, Activity.RESULT_CANCELED, null)
        // waitUntil returns as soon as any rows exist, so the pause gives background work time
        // before the check.
        Thread.sleep(300)
        waitUntil { types(again).isNotEmpty() }
        assertEquals("a seen promo stays hidden", listOf(1, 2, 0, 0, 3, 0), types(again))
    }

    @Test
    fun storedIntArrays() {
        assertNull(prefs.getIntArray("missing"))
        // A missing key reads as null, and negative values round-trip.
        prefs.putIntArray("ids", intArrayOf(3, -1, 7))
        assertArrayEquals(intArrayOf(3, -1, 7), prefs.getIntArray("ids"))
    }
}
