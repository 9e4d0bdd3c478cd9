/*
 * Wraps VK SDK login and the sending of a graffiti document to a chat. sendGraffiti runs on the io
 * scheduler. The file becomes a GraffitiDocUpload whose observable yields a response, and
 * DocIdMapper turns that response into an attachment string. A messages.send request then posts
 * the attachment to the peer, and the result is reduced to true.
 */
package io.ellato.android.vk

import android.app.Activity
import android.util.Log
import com.vk.sdk.VKSdk
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKParser
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import com.vk.sdk.api.methods.VKApiBase
import io.reactivex.Observable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.json.JSONObject

object VKClient {

    /**
     * Asks for the offline, wall, messages and docs scopes only when no session exists yet.
     */
    fun login(activity: Activity) {
        val loggedIn = VKSdk.isLoggedIn()
        when {
            loggedIn -> {

            }
            else -> {
                VKSdk.login(activity, "offline", "wall", "messages", "docs")
            }
        }
    }

    fun sendGraffiti(data: File, chatId: Int, userId: Int): Observable<Boolean> {
        // Group chats are addressed by peer ids offset by 2000000000
        val peerId = if (chatId > 0) 2_000_000_000L + chatId else userId.toLong()
        return Observable.just(data)
            .subscribeOn(Schedulers.io())
            .map(StickerFileMapper)
            .flatMap(UploadStepMapper)
            .map(DocIdMapper)
            .flatMap(SendRequestMapper(peerId))
            .map(ToTrueMapper)
    }

    private object ToTrueMapper : Function<VKResponse, Boolean> {
        override fun apply(t: VKResponse): Boolean {
            return true
        }
    }

    private class SendRequestMapper(private val peerId: Long) : Function<String, Observable<VKResponse>> {
        override fun apply(t: String): Observable<VKResponse> {
            // Each emitted attachment string becomes its own messages.send call to the same peer.
            return VKApiMessages.send(peerId.toString(), t).toObservable()
        }
    }

    private object DocIdMapper : Function<VKResponse, String> {
        override fun apply(it: VKResponse): String {
            // Reads only the first element of the response array. An owner_id of 10 and an id of
            // 20 give the attachment string doc10_20.
            val jo = it.json.optJSONArray("response").getJSONObject(0)
            return "doc${jo.optString("owner_id")}_${jo.optString("id")}"
        }
    }

    private object UploadStepMapper : Function<GraffitiDocUpload, Observable<VKResponse>> {
        override fun apply(t: GraffitiDocUpload): Observable<VKResponse> {
            return t.toObservable()
        }

    }

    private object StickerFileMapper : Function<File, GraffitiDocUpload> {
        override fun apply(t: File): GraffitiDocUpload {
            return GraffitiDocUpload(t)
        }

    }

    private object VKApiMessages : VKApiBase() {
        fun send(peerId: String, att: String): VKRequest {
            return prepareRequest("send", VKParameters.from("peer_id", peerId, "attachment", att), SendResponseParser())
        }

        class SendResponseParser : VKParser() {
            /**
             * parseSendResult logs the raw JSON and always yields true, so success is judged only
             * by the request not failing.
             */
            override fun createModel(json: JSONObject?): Any {
                return parseSendResult(json)
            }

            fun parseSendResult(result: JSONObject?): Boolean {
                Log.d("tmp", result?.toString())
                return true
            }
        }

        override fun getMethodsGroup(): String {
            return "messages"
        }
    }

}
