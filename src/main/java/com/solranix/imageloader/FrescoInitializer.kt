package com.solranix.imageloader

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import com.facebook.common.internal.i
import com.facebook.imagepipeline.common.e
import com.facebook.imagepipeline.d.s
import com.facebook.imagepipeline.e.h
import okhttp3.OkHttpClient

object FrescoInitializer {
    fun initialize(context: Context) {
        val configBuilder = h.a(context).apply {
            this@apply.a(true)
            this@apply.a(com.facebook.imagepipeline.b.a.a(OkHttpClient()))
            configureCache(this, context)
        }
        com.facebook.drawee.a.a.b.a(context, configBuilder.a())
        // Registered on the application context so the receiver holds no Activity.
        val receiver = DrawableRegistry.createNetworkReceiver()
        val applicationContext = context.applicationContext
        receiver.register(applicationContext)
    }

    private fun configureCache(configBuilder: h.a, context: Context) {
        // 100 × 1048576 bytes = 100 MiB, kept under the app cache directory in "fresco_cache".
        val mainDiskCacheConfig = com.facebook.cache.disk.b.a(context)
                .a(context.applicationContext.cacheDir)
                .a("fresco_cache")
                .a(100L * 1048576)
                .a()
        // memoryClass is in megabytes, so the cache gets 30% of the app heap in bytes. For
        // example, 256 MB gives 268435456 × 0.3 ≈ 80530636 bytes.
        val memoryCacheSize = (getMemoryClassBytes(context) * 0.3f).toInt()
        val memoryCacheParams = s(memoryCacheSize, 200, memoryCacheSize, Int.MAX_VALUE, Int.MAX_VALUE)
        configBuilder.a(CacheParamsSupplier(memoryCacheParams))
        configBuilder.a(mainDiskCacheConfig)
        configBuilder.b(com.facebook.cache.disk.b.a(context)
                .a(context.applicationContext.cacheDir)
                .a("fresco_cache")
                .a(1048576L * 100L)
                .a())
    }

    /**
     * Converts memoryClass from megabytes to bytes.
     */
    private fun getMemoryClassBytes(context: Context) =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass * 1048576

    /**
     * Returns the same params instance on every call.
     */
    private class CacheParamsSupplier(private val cacheParams: s) : i<s> {
        override fun a(): s = cacheParams
    }

    val config: e = e.a()!!

    var uriFilter: ((Uri) -> Boolean)? = null
        private set
}
