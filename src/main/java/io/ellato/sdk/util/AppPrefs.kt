/*
 * Supplies a cached preference store named "global", a stored user identifier, and a language code
 * that is "ru" for Russian locales and "en" otherwise.
 */
package io.ellato.sdk.util

import android.content.Context
import com.solranix.core.SharedPrefsStore
import java.util.Locale
import java.util.UUID

object AppPrefs {

    private var preferences: SharedPrefsStore? = null

    fun getPreferences(context: Context): SharedPrefsStore =
        preferences ?: SharedPrefsStore(context, "global")
            .also { preferences = it }

    /**
     * A missing id becomes a random hyphen-free UUID of 32 hex characters, which is saved so later
     * calls reuse it.
     */
    fun getUniqueId(context: Context): String =
        getPreferences(context).getString("unique_id")
            ?: UUID.randomUUID().toString().replace("-", "")
                .also { getPreferences(context).edit().putString("unique_id", it).apply() }


    fun getLanguage(): String =
        try {
            if ("ru" == Locale.getDefault().language) "ru" else "en"
        } catch (ex: Exception) {
            "en"
        }

}
