/*
 * Parses the app info string as JSON and returns its "notification" object, throwing JSONException
 * when that object is missing or malformed.
 */
package io.ellato.android

import org.json.JSONException
import org.json.JSONObject

internal object NotificationExtractor : io.reactivex.functions.Function<String, JSONObject> {

    @Throws(JSONException::class)
    override fun apply(appInfo: String): JSONObject {
        return JSONObject(appInfo).getJSONObject("notification")
    }
}
