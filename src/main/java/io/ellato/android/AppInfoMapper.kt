/*
 * Turns an extracted notification JSON object into a PromoNotification by delegating to
 * PromoNotification.buildFromJson.
 */
package io.ellato.android

import io.ellato.android.promo.PromoNotification
import org.json.JSONObject

internal object AppInfoMapper : io.reactivex.functions.Function<JSONObject, PromoNotification> {

    override fun apply(notification: JSONObject): PromoNotification {
        return PromoNotification.buildFromJson(notification)
    }
}
