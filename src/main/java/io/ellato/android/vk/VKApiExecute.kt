/*
 * Builds a VK execute request that fetches one page of chats and turns the JSON answer into a pair
 * of total count and chat list. getChats names the server-side procedure and gives
 * ChatsResponseParser to the SDK, which calls createModel on the response. The parser first
 * indexes the users and groups arrays by id. It then walks the chats array and fills each VKChat
 * from the matching user or community, or from the chat object itself for group chats.
 */
package io.ellato.android.vk

import android.util.SparseArray
import com.vk.sdk.api.VKParameters
import com.vk.sdk.api.VKParser
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.methods.VKApiBase
import com.vk.sdk.api.model.VKApiCommunity
import org.json.JSONObject

class VKApiExecute : VKApiBase() {

    override fun getMethodsGroup(): String {
        return "execute"
    }

    /**
     * The offset is sent as a string cursor, and func_v is sent as 2 on every call. The request's
     * parsed model is the Pair built by ChatsResponseParser.
     */
    fun getChats(count: Int, offset: String?): VKRequest {
        return prepareRequest("getChats", VKParameters.from("count", count, "offset", offset, "func_v", 2), ChatsResponseParser())
    }

    class ChatUser(val firstName: String?, val lastName: String?, val id: Int, val photo50: String?, val photo100: String?, val photo200: String?) {
        val fullName: String
            get() = "$firstName $lastName"
    }

    class VKChat(val title: String?, val chatId: Int, val userId: Int, val photo50: String?, val photo100: String?, val photo200: String?) {
        /**
         * Picks the largest non-blank photo: photo200, then photo100, then photo50, else a fixed
         * default image URL. A chat whose size fields are all empty or null still gets a picture.
         */
        val photo: String?
            get() = photo200.takeIf { !it.isNullOrBlank() }
                ?: photo100.takeIf { !it.isNullOrBlank() }
                ?: photo50.takeIf { !it.isNullOrBlank() }
                ?: "https://vk.com/images/camera_400.png"
    }

    class ChatsResponseParser : VKParser() {
        override fun createModel(jo: JSONObject): Any {
            val response = jo.optJSONObject("response")
            val totalCount = response?.optInt("total_count") ?: 0
            val usersArr = response?.optJSONArray("users")
            // Users are indexed by id so that each chat can find its partner by user_id. Array
            // entries that are not JSON objects are skipped.
            val usersMap = usersArr?.let {
                val map = SparseArray<ChatUser>()
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { userJo ->
                        val user = ChatUser(userJo.optString("first_name"), userJo.optString("last_name"), userJo.optInt("id"), userJo.optString("photo_50"), userJo.optString("photo_100"), userJo.optString("photo_200"))
                        map.put(user.id, user)
                    }
                }
                map
            }
            val groupsArr = response?.optJSONArray("groups")
            val groupsMap = groupsArr?.let {
                val map = SparseArray<VKApiCommunity>()
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { groupJo ->
                        val community = VKApiCommunity(groupJo)
                        map.put(community.id, community)
                    }
                }
                map
            }
            val list: MutableList<VKChat>? = response?.optJSONArray("chats")?.let {
                val chatsList = ArrayList<VKChat>()
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { chatJo ->
                        val chatId = chatJo.optInt("chat_id", 0)
                        val userId = chatJo.optInt("user_id", 0)
                        // A user_id of 42 finds user 42. A user_id of -42 finds no user and
                        // instead matches the group with id 42.
                        val user = usersMap?.get(userId)
                        // Communities are referenced by negative ids
                        val community = groupsMap?.get(-userId)
                        // User data wins over community data. If neither matches, the title and
                        // photos stay null.
                        var title = user?.fullName ?: community?.name
                        var photo50 = user?.photo50 ?: community?.photo_50
                        var photo100 = user?.photo100 ?: community?.photo_100
                        var photo200 = user?.photo200 ?: community?.photo_200
                        // Group chats carry their own title and photos
                        if (chatId != 0) {
                            title = chatJo.optString("title")
                            photo50 = chatJo.optString("photo_50")
                            photo100 = chatJo.optString("photo_100")
                            photo200 = chatJo.optString("photo_200")
                        }
                        chatsList.add(VKChat(title, chatId, userId, photo50, photo100, photo200))
                    }
                }
                chatsList
            }
            // The lookup tables are emptied once every chat has copied what it needs from them.
            groupsMap?.clear()
            usersMap?.clear()
            return Pair(totalCount, list!!)
        }
    }
}
