/*
 * Covers EllaToView, StickerEditorActivity and the sdk's sticker URI and result-parsing rules
 * under Robolectric. The view is hosted in a plain Activity, and its onCameraIntent and
 * onEditorIntent callbacks collect the intents it would start, so the tests can check their
 * targets and extras. The editor tests reach the page's WebView as the activity's content child.
 * They drive it by calling onPageFinished and the AndroidBridge object by hand.
 */
package io.ellato.sdk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.webkit.WebView
import com.solranix.imageloader.SingleFrescoView
import io.ellato.StandIn
import io.ellato.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AvatarAndEditorTest {

    @Before
    fun setUp() = StandIn.pointSettings()

    @Test
    fun avatarViewShowsTheAvatarAndHandsOnCameraAndEditorIntents() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = EllaToView(activity)
        activity.setContentView(view)
        val intents = ArrayList<Intent>()
        // The callbacks only collect intents, so nothing is started. intents[0] is the first
        // camera tap, [1] the second camera tap, and [2] the editor.
        view.onCameraIntent = { intents += it }
        view.onEditorIntent = { intents += it }
        fun click(id: Int) {
            view.findViewById<View>(id).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        }

        click(R.id.iv_edit)
        // Without a loaded state the edit button gives no intent. The camera button still gives
        // one, without a layers extra.
        assertTrue("no editor without a state", intents.isEmpty())
        click(R.id.iv_camera)
        assertEquals(CameraActivity::class.java.name, intents.single().component!!.className)
        assertFalse(intents.single().hasExtra("layers"))

        view.loadFromIntent(Intent().putExtra("layers", "face_abc"))
        val avatar = view.findViewById<SingleFrescoView>(R.id.iv_avatar)
        // Waits until the avatar image has loaded and has a size. After that, both buttons carry
        // the layers.
        waitUntil { avatar.getDrawable(0).hasSize }
        click(R.id.iv_camera)
        click(R.id.iv_edit)
        assertEquals("face_abc", intents[1].getStringExtra("layers"))
        assertEquals(StickerEditorActivity::class.java.name, intents[2].component!!.className)
        assertEquals("face_abc", intents[2].getStringExtra("layers"))

        // An intent without layers leaves the current state; an intent with layers replaces it.
        view.restoreFromIntent(Intent())
        assertEquals("face_abc", view.ellatoState!!.layers)
        view.restoreFromIntent(Intent().putExtra("layers", "face_def"))
        assertEquals("face_def", view.ellatoState!!.layers)
    }

    private fun editor(layers: String? = "face_abc"): Pair<StickerEditorActivity, WebView> {
        // The intent is built from a separately set-up Activity. The WebView is taken as the first
        // child of android.R.id.content.
        val activity = Robolectric.buildActivity(StickerEditorActivity::class.java,
            StickerEditorActivity.createIntent(Robolectric.setupActivity(Activity::class.java), layers)).setup().get()
        return activity to activity.findViewById<View>(android.R.id.content).let { (it as android.view.ViewGroup).getChildAt(0) as WebView }
    }

    @Test
    fun editorInitsThePageOnceLoadedAndSaveReturnsTheLayers() {
        val (activity, web) = editor()
        assertEquals("${StandIn.url}/layer", shadowOf(web).lastLoadedUrl)
        // No script runs before the page reports it has finished. onPageFinished is then called by
        // hand and the looper idled, after which App.init carries the layers in a value ending in
        // :android:face_abc.
        assertNull("App.init waits for the page", shadowOf(web).lastEvaluatedJavascript)
        shadowOf(web).webViewClient.onPageFinished(web, "${StandIn.url}/layer")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(web).lastEvaluatedJavascript.startsWith("App.init("))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains(":android:face_abc\""))

        val bridge = shadowOf(web).getJavascriptInterface("AndroidBridge") as StickerWebView.JsBridge
        // save() on the bridge finishes the editor with RESULT_OK and the saved layers in the
        // "layers" extra. The looper is idled first so work posted to the main thread is done
        // before the checks.
        bridge.save("face_new")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("face_new", shadowOf(activity).resultIntent.getStringExtra("layers"))
    }

    @Test
    fun editorOpensWithoutLayersAndCameraShowClosesWithoutAResult() {
        val (activity, web) = editor(null)
        (shadowOf(web).getJavascriptInterface("AndroidBridge") as StickerWebView.JsBridge).camera("show")
        // camera("show") from the page closes the editor with RESULT_CANCELED, even when it was
        // opened without layers.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun stickerUriAndResultParserRules() {
        // Size 208 with no third argument gives a bare /api/png/<layers> path. A third argument of
        // 12 prefixes the layers with "s12;" and puts the size in the size query.
        assertEquals("/api/png/face_abc", buildStickerUri("face_abc", 208).path)
        assertEquals("/api/png/s12;face_abc", buildStickerUri("face_abc", 460, 12).path)
        assertEquals("460", buildStickerUri("face_abc", 460, 12).getQueryParameter("size"))

        // ResultParser is reached by reflection through its INSTANCE field and used as an RxJava
        // Function from the answer text to layers and sticker ids.
        val parser = Class.forName("io.ellato.sdk.ResultParser").getDeclaredField("INSTANCE")
            .apply { isAccessible = true }.get(null) as io.reactivex.functions.Function<String, Pair<String, IntArray>>
        // "{}" gives empty layers and no stickers; a stickers array is read as ints, in order.
        val (layers, stickers) = parser.apply("{}")
        assertEquals("", layers)
        assertEquals(0, stickers.size)
        assertEquals(listOf(3, 4), parser.apply("{\"model\":\"m\",\"stickers\":[3,4]}").second.toList())
    }
}
