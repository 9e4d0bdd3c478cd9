/*
 * Holds one promotional message parsed from JSON. Whether the user has dismissed it is tracked by
 * its id in a shared preferences store named "promo", which all instances share through the
 * companion object.
 */
package io.ellato.android.promo

import com.solranix.core.SharedPrefsStore
import com.solranix.lists.adapter.Countable
import io.ellato.android.EllaToApp
import org.json.JSONObject

data class PromoNotification(
        val id: Int,
        val background: String,
        val button: String,
        val title: String,
        val text: String,
        val url: String
) : Countable {
    override val count = 4

    /**
     * A promo counts as seen when its id key exists at all. The stored boolean is never read.
     */
    fun isSeen() = prefs.contains(id.toString())

    fun markSeen() = prefs.edit().putBoolean(id.toString(), true).apply()

    companion object {
        private val prefs = SharedPrefsStore(EllaToApp.appContext, "promo")

        // Missing keys do not throw; each field falls back to a default. Two promos without an id
        // would both get id 0 and so share one seen flag.
        fun buildFromJson(json: JSONObject): PromoNotification {
            val id = json.optInt("id")
            val background = json.optString("background")
            val button = json.optString("button")
            val title = json.optString("title")
            val text = json.optString("text")
            val url = json.optString("url")
            return PromoNotification(id, background, button, title, text, url)
        }
    }
}
