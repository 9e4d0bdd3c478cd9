/*
 * Builds the Fresco image pipeline configuration and initializes Fresco with it. The configuration
 * turns on downsampling, fetches over OkHttp, and adds custom disk and memory caches. It then
 * registers a receiver from DrawableRegistry on the application context. configureCache only
 * changes the builder it is given, so it has to run before build().
 */
package com.solranix.imageloader

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import com.facebook.cache.disk.DiskCacheConfig
import com.facebook.common.internal.Supplier
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.backends.okhttp3.OkHttpNetworkFetcher
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.common.ImageDecodeOptions
import com.facebook.imagepipeline.core.ImagePipelineConfig
import okhttp3.OkHttpClient

object FrescoInitializer {
    fun initialize(context: Context) {
        val configBuilder = ImagePipelineConfig.newBuilder(context).apply {
            setDownsampleEnabled(true)
            setNetworkFetcher(OkHttpNetworkFetcher(OkHttpClient()))
            configureCache(this, context)
        }
        Fresco.initialize(context, configBuilder.build())
        val receiver = DrawableRegistry.createNetworkReceiver()
        val applicationContext = context.applicationContext
        // Registered on the application context rather than the passed one, so the receiver is not
        // tied to whichever component called initialize.
        receiver.register(applicationContext)
    }

    private fun configureCache(configBuilder: ImagePipelineConfig.Builder, context: Context) {
        // Both disk caches sit under the app cache directory in separate folders, and each is
        // capped at 100 MB (100 × 1048576 bytes).
        val mainDiskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.applicationContext.cacheDir)
                .setBaseDirectoryName("fresco_cache")
                .setMaxCacheSize(100L * 1048576)
                .build()
        // Takes 30% of the per-app heap class: a memoryClass of 256 MB gives 268435456 × 0.3 ≈
        // 80530636 bytes.
        val memoryCacheSize = (getMemoryClassBytes(context) * 0.3f).toInt()
        // The cache and its eviction queue get the same byte limit. The cache holds at most 200
        // entries, and eviction-queue entries and single-entry size have no limit.
        val memoryCacheParams = MemoryCacheParams(memoryCacheSize, 200, memoryCacheSize, Int.MAX_VALUE, Int.MAX_VALUE)
        configBuilder.setBitmapMemoryCacheParamsSupplier(CacheParamsSupplier(memoryCacheParams))
        configBuilder.setMainDiskCacheConfig(mainDiskCacheConfig)
        configBuilder.setSmallImageDiskCacheConfig(DiskCacheConfig.newBuilder(context)
                .setBaseDirectoryPath(context.applicationContext.cacheDir)
                .setBaseDirectoryName("fresco_small_cache")
                .setMaxCacheSize(1048576L * 100L)
                .build())
    }

    private fun getMemoryClassBytes(context: Context) =
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).memoryClass * 1048576

    private class CacheParamsSupplier(private val cacheParams: MemoryCacheParams) : Supplier<MemoryCacheParams> {
        override fun get(): MemoryCacheParams = cacheParams
    }

    val config: ImageDecodeOptions = ImageDecodeOptions.defaults()!!

    var uriFilter: ((Uri) -> Boolean)? = null
        private set
}
