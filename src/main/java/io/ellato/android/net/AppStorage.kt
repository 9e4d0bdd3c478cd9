package io.ellato.android.net

import android.content.Context
import com.solranix.core.PngFiles

/**
 * Only the private file needs a Context; both use the "EllaTo" name.
 */
class AppStorage : PngFiles("EllaTo") {
    fun getPublicFile() = getPublicPng()

    fun getPrivateFile(context: Context) = getPrivatePng(context)
}
