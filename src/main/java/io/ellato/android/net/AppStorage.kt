package io.ellato.android.net

import android.content.Context
import com.solranix.core.PngFiles

/**
 * Only the private directory needs a Context; both use the "EllaTo" name.
 */
class AppStorage : PngFiles("EllaTo") {
    fun getDir() = getPublicPng()

    fun getDirFor(context: Context) = getPrivatePng(context)
}
