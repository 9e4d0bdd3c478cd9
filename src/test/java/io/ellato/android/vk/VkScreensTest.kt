/*
 * Checks VKLoginActivity, VKSendActivity and the parser that turns a VK chats answer into VKChat
 * rows, under Robolectric. The login test feeds the sign-in result back by hand through
 * callOnActivityResult. The send test builds the screen with VKSendActivity.createIntent. It first
 * runs logged out to reach the error view, then logs in through logInToVk and calls retry to load
 * the chat list.
 */
package io.ellato.android.vk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.solranix.lists.PagedView
import com.vk.sdk.VKAccessToken
import com.vk.sdk.VKSdk
import io.ellato.StandIn
import io.ellato.android.R
import io.ellato.android.logInToVk
import io.ellato.android.toastIs
import io.ellato.waitUntil
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VkScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = StandIn.pointSettings()

    @Test
    fun loginStartsTheSignInAndItsResultClosesTheScreen() {
        val login = Robolectric.buildActivity(VKLoginActivity::class.java).setup().get()
        // The screen asks VKSdk to sign in, for a result. A cancel carrying an "error" extra shows
        // that text as the toast and leaves VK logged out.
        val request = shadowOf(login).nextStartedActivityForResult
        assertEquals(VKSdk.ACTION_SDK_AUTH, request.intent.action)
        shadowOf(login).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, Intent().putExtra("error", "Access denied"))
        assertTrue(toastIs("Access denied"))
        assertFalse(VKSdk.isLoggedIn())

        val again = Robolectric.buildActivity(VKLoginActivity::class.java).setup().get()
        // A fresh screen given an OK result with a token reports success, finishes and leaves VK
        // logged in.
        shadowOf(again).callOnActivityResult(VKSdk.VK_SDK_REQUEST_CODE, Activity.RESULT_OK,
            Intent().putExtra(VKAccessToken.ACCESS_TOKEN, "token"))
        assertTrue(toastIs(app.getString(R.string.vk_login_success)))
        assertTrue(again.isFinishing)
        assertTrue(VKSdk.isLoggedIn())
    }

    /**
     * Reads only attached children that have a tv_title. The count grows as rows are laid out, and
     * untitled items are skipped.
     */
    private fun titles(list: RecyclerView) = (0 until list.childCount).mapNotNull {
        list.getChildAt(it).findViewById<TextView?>(R.id.tv_title)?.text?.toString()
    }

    private fun sendScreen(file: File): Pair<VKSendActivity, PagedView> {
        val activity = Robolectric.buildActivity(VKSendActivity::class.java, VKSendActivity.createIntent(app, file)).setup().get()
        return activity to activity.findViewById(R.id.recycler)
    }

    @Test
    fun sendListsTheChatsAndSendsTheStickerToTheTappedOne() {
        // The file holds the 64 bytes 0 to 63, not an image, yet the send below still succeeds.
        val sticker = File(app.filesDir, "sticker.png").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val (failed, failedView) = sendScreen(sticker)
        // While logged out, the chat list fails and shows its error view. A retry after logInToVk
        // loads seven titled rows.
        waitUntil { failedView.errorView!!.visibility == View.VISIBLE }

        logInToVk()
        failedView.errorView!!.retry()
        waitUntil { titles(failedView.recyclerView).size == 7 }
        assertEquals(listOf("Anna Ivanova", "Sticker fans", "Weekend plans"), titles(failedView.recyclerView).take(3))

        // Tapping the third row sends the sticker to that chat and finishes the screen.
        failedView.recyclerView.getChildAt(2).performClick()
        waitUntil { failed.isFinishing }
        assertTrue(toastIs(app.getString(R.string.vk_message_sent)))

        // With a file that does not exist, the list still loads, but a send fails with
        // vk_send_error and the screen stays open.
        val (activity, view) = sendScreen(File(app.filesDir, "missing.png"))
        waitUntil { titles(view.recyclerView).isNotEmpty() }
        // Clears earlier toasts so an older toast cannot satisfy the wait below.
        ShadowToast.reset()
        view.recyclerView.getChildAt(0).performClick()
        waitUntil { toastIs(app.getString(R.string.vk_send_error)) }
        assertFalse(activity.isFinishing)
    }

    @Test
    fun chatsParserAndPhotoFallback() {
        val json = JSONObject("""{"response":{"total_count":9,
            "chats":[{"chat_id":0,"user_id":5},{"chat_id":0,"user_id":-8},{"chat_id":4,"user_id":0,"title":"Team","photo_100":"t100"}],
            "users":[{"id":5,"first_name":"Ann","last_name":"Lee","photo_50":"u50"}],
            "groups":[{"id":8,"name":"Club","photo_200":"g200"}]}}""")
        // A chat_id of 0 takes its title from users when user_id is positive, and from the group
        // with the negated id when it is negative: -8 gives group 8, Club. Otherwise the chat
        // keeps its own title. The photo comes from whichever photo field each entry has.
        // total_count stays 9 although only three chats are listed.
        val (total, chats) = VKApiExecute.ChatsResponseParser().createModel(json) as Pair<Int, List<VKApiExecute.VKChat>>
        assertEquals(9, total)
        assertEquals(listOf("Ann Lee", "Club", "Team"), chats.map { it.title })
        assertEquals(listOf("u50", "g200", "t100"), chats.map { it.photo })
        assertEquals(listOf(0, 0, 4), chats.map { it.chatId })
        // Empty, blank and null trailing arguments fall back to the fixed camera_400 image URL.
        assertEquals("https://vk.com/images/camera_400.png", VKApiExecute.VKChat("x", 1, 0, "", " ", null).photo)
    }
}
