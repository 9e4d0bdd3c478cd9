package io.ellato.sdk

import android.content.Context
import io.ellato.sdk.util.AppPrefs

object SdkInfo {
    /** returns the unique id provided by [AppPrefs] */
    fun getUniqueId(context: Context): String {
        // This is the same id that StickerWebView puts in App.init.
        return AppPrefs.getUniqueId(context)
    }
}
