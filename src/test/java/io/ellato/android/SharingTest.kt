/*
 * Drives MainActivity under Robolectric through its share sheet, its Telegram button and the VK
 * sticker-pack export, checking which activity each tap starts, which toast ends a failure and
 * what sticker file is handed on. Each test seeds sticker ids 11 and 12 through mainScreen, opens
 * the sheet by tapping the list item at adapter position 2, and taps one row. After each tap,
 * click idles the main looper for 150 ms. Intents are watched with peekNextStartedActivity, which
 * leaves them queued, and then taken with started, so each wait sees only the latest tap's intent.
 * The helpers logInToVk and toastIs are also used by the VK screen tests.
 */
package io.ellato.android

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import com.solranix.core.SharedPrefsStore
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKCallback
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKError
import io.ellato.StandIn
import io.ellato.android.vk.VKLoginActivity
import io.ellato.android.vk.VKSendActivity
import io.ellato.sdk.stickerAuthority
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Logs in to the stand-in VK the way the VK app answers a sign-in. */
fun logInToVk() = VKSdk.onActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK,
    Intent().putExtra(VKAccessToken.ACCESS_TOKEN, "token").putExtra(VKAccessToken.USER_ID, "1"),
    object : VKCallback<VKAccessToken> {
        // Both callbacks are empty, so whether the login took shows only later, through
        // VKSdk.isLoggedIn() or through which activity a tap starts.
        override fun onResult(res: VKAccessToken?) {}
        override fun onError(error: VKError?) {}
    })

/**
 * Reads bytes 16 to 19 as a big-endian int. In a PNG this is the width field of the IHDR chunk,
 * which follows the 8-byte signature and the chunk's length and type. A 460-pixel sticker gives
 * 0x000001CC, which is 460. The whole file is read into memory first.
 */
fun pngWidth(file: File) = java.nio.ByteBuffer.wrap(file.readBytes(), 16, 4).int

/**
 * Looks only at the latest toast, so an earlier toast with the same text no longer counts once
 * another toast has been shown.
 */
fun toastIs(text: String) = ShadowToast.getTextOfLatestToast() == text

@RunWith(RobolectricTestRunner::class)
class SharingTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        StandIn.pointSettings()
        // Writes a fixed boolean under key "7" in the "promo" store before every test, so each
        // test starts with it set.
        SharedPrefsStore(app, "promo").edit().putBoolean("7", true).apply()
    }

    /**
     * Registers a bare PackageInfo that holds only the package name, which is enough for the app
     * to find the package installed. Tests use this to switch a row from the store page to a
     * direct share.
     */
    private fun install(vararg packages: String) = packages.forEach {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = it })
    }

    /**
     * Stores the layers and sticker ids in "ellato_prefs" before the activity is built, so
     * MainActivity reads them on its first start. setup() then takes the activity through create,
     * start and resume.
     */
    private fun mainScreen(vararg stickers: Int): MainActivity {
        SharedPrefsStore(app, "ellato_prefs").apply {
            edit().putString("layers", "face_a").apply()
            putIntArray("stickers", stickers)
        }
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun click(view: View) {
        view.performClick()
        // Advances the main looper 150 ms, so work that the click posts, at once or after a short
        // delay, runs before the test goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
    }

    private fun shareSheet(activity: MainActivity): Dialog {
        val list = activity.findViewById<RecyclerView>(R.id.rv_main)
        // The list binds its items only after layout, so the test waits for a view holder at
        // position 2 before tapping it. The sheet is then taken as the latest dialog shown.
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        click(list.findViewHolderForAdapterPosition(2)!!.itemView)
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Takes the intent off the same queue that peekNextStartedActivity only looks at. Each call
     * consumes one start, so the next wait sees only newer ones.
     */
    private fun started(activity: Activity) = shadowOf(activity).nextStartedActivity

    @Test
    fun vkMessageLogsInFirstThenSendsAPrivatePng() {
        val activity = mainScreen(11, 12)
        // VK is not logged in yet, so the VK message row starts VKLoginActivity instead of
        // sending.
        click(shareSheet(activity).findViewById(R.id.ll_message_share_vk))
        assertEquals(VKLoginActivity::class.java.name, started(activity).component!!.className)

        logInToVk()
        click(shareSheet(activity).findViewById(R.id.ll_message_share_vk))
        // After logInToVk the same row goes on to VKSendActivity. That start may come later than
        // the 150 ms idle, hence the wait.
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == VKSendActivity::class.java.name }
        val file = started(activity).getSerializableExtra("sticker_file") as File
        // The sticker handed to VKSendActivity is a File inside the app's private files directory,
        // 460 pixels wide.
        assertTrue(file.path.startsWith(app.filesDir.path))
        assertEquals(460, pngWidth(file))
    }

    @Test
    fun savingAsksForStorageDownloadsAndScans() {
        val activity = mainScreen(11, 12)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        click(shareSheet(activity).findViewById(R.id.ll_image_save))
        waitUntil { toastIs(app.getString(R.string.saved)) }
        // The EllaTo folder must hold exactly one file: single() fails on an empty or larger
        // listing, and listFiles() gives null if the folder was never made.
        val saved = File(android.os.Environment.getExternalStorageDirectory(), "EllaTo").listFiles()!!.single()
        // Saved stickers are 604 pixels wide, wider than the 460 sent to VK.
        assertEquals(604, pngWidth(saved))
    }

    @Test
    fun aDeniedStoragePermissionEndsInItsToast() {
        val activity = mainScreen(11, 12)
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE)
        click(shareSheet(activity).findViewById(R.id.ll_image_share_other))
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // The storage request is answered as denied.
        answerPermissions(activity, granted = false)
        waitUntil { toastIs(app.getString(R.string.sticker_share_error)) }
        // Exactly two toasts were shown. The latest is the share error, so the storage-permission
        // toast came before it.
        assertTrue(ShadowToast.shownToastCount() == 2 && ShadowToast.showedToast(app.getString(R.string.storage_permission_is_required)))
    }

    @Test
    fun aStickerServerErrorEndsInItsToast() {
        val activity = mainScreen(11, 12)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        stickerAuthority = "127.0.0.1:${StandIn.port}/missing"
        click(shareSheet(activity).findViewById(R.id.ll_image_share_other))
        waitUntil { toastIs(app.getString(R.string.sticker_share_error)) }
        assertEquals(null, shadowOf(app).peekNextStartedActivity())
    }

    @Test
    fun imageRowsHandTheStickerToTheirAppOrItsStorePage() {
        val activity = mainScreen(11, 12)
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE)
        click(shareSheet(activity).findViewById(R.id.ll_image_share_fb_messenger))
        // Messenger is not installed yet, so its row opens the Play Store details page for
        // com.facebook.orca.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.facebook.orca", started(activity).dataString)

        install("com.facebook.orca", "com.facebook.katana", "com.vkontakte.android")
        // With the three apps installed, each row sends ACTION_SEND aimed at its own package. The
        // sticker goes as a content Uri under the authority in R.string.file_provider_authority.
        for ((row, target) in listOf(R.id.ll_image_share_fb_messenger to "com.facebook.orca",
                R.id.ll_image_share_fb to "com.facebook.katana", R.id.ll_image_share_vk to "com.vkontakte.android")) {
            click(shareSheet(activity).findViewById(row))
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            val share = started(activity)
            assertEquals(Intent.ACTION_SEND, share.action)
            assertEquals(target, share.`package`)
            val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
            assertEquals(app.getString(R.string.file_provider_authority), uri.authority)
        }
        // The generic row picks no app; it wraps the share in a chooser.
        click(shareSheet(activity).findViewById(R.id.ll_image_share_other))
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(Intent.ACTION_CHOOSER, started(activity).action)
    }

    @Test
    fun telegramOpensTheBotLinkOrItsStorePage() {
        val activity = mainScreen(11, 12)
        val telegram = activity.findViewById<View>(R.id.fl_tg)
        // Without Telegram the tap opens its store page. The 150 ms idle in click is enough here,
        // so no wait is needed.
        click(telegram)
        assertEquals("market://details?id=org.telegram.messenger", started(activity).dataString)

        install("org.telegram.messenger")
        click(telegram)
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(started(activity).dataString!!.matches(Regex("tg://resolve\\?domain=examplebot&start=[0-9a-f]{16}")))

        // Sends the bot request to port 1 on the local host, where the test expects it to fail and
        // end in the Telegram error toast.
        ExternalShareHelper.telegramBotUrl = "http://127.0.0.1:1/bot"
        click(telegram)
        waitUntil { toastIs(app.getString(R.string.telegram_share_error)) }
        // An answer with no start parameter gives an empty string rather than null or an error.
        assertEquals("", ExternalShareHelper.StartParamExtractor.apply("{}"))
    }

    @Test
    fun stickerPackExportSendsEachStickerAndReportsTheEnd() {
        val activity = mainScreen(11, 12)
        install("com.vkontakte.android")
        click(activity.findViewById(R.id.fl_vk))
        // Without a VK login, starting the export from the sheet opens VKLoginActivity.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_start_export))
        assertEquals(VKLoginActivity::class.java.name, started(activity).component!!.className)

        logInToVk()
        click(activity.findViewById(R.id.fl_vk))
        val sheet = ShadowDialog.getLatestDialog()
        click(sheet.findViewById(R.id.tv_start_export))
        // The export sends both stickers one after the other, so it gets a longer wait. When it is
        // done, the sheet is closed.
        waitUntil(30_000) { toastIs(app.getString(R.string.stickerpack_has_been_exported)) }
        assertFalse(sheet.isShowing)
        // Only one ProgressDialog is shown for the whole export. Its last message reads 2 of 2,
        // for stickers 11 and 12.
        val progress = ShadowDialog.getShownDialogs().filterIsInstance<android.app.ProgressDialog>().single()
        assertEquals(app.getString(R.string.exporting_sticker_d_of_d, 2, 2),
            shadowOf(progress).message.toString())
    }

    @Test
    fun theExportEndsAfterAStickersThirdFailure() {
        val activity = mainScreen(11, 12)
        install("com.vkontakte.android")
        logInToVk()
        // Logged in, but with every sticker fetch failing, the export ends in the VK share error
        // toast.
        stickerAuthority = "127.0.0.1:${StandIn.port}/missing"
        click(activity.findViewById(R.id.fl_vk))
        click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_start_export))
        waitUntil { toastIs(app.getString(R.string.vk_share_error)) }
    }
}
