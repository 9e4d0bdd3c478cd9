/*
 * Downloads each listed sticker image and posts it to VK as graffiti, one at a time, reporting
 * progress through an RxJava Observable. Subscribing runs the whole loop on whichever thread
 * subscribes: for each sticker it emits a (position, total) pair, then fetches the image over HTTP
 * into one shared private file and hands that file to VKClient.sendGraffiti, blocking until it
 * answers. The file is reused across stickers and deleted once the loop ends, however it ends.
 */
package io.ellato.android.vk

import com.solranix.core.PngFiles
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.ellato.android.EllaToApp
import io.ellato.android.net.AppStorage
import io.ellato.android.net.HttpFetcher
import io.ellato.sdk.buildStickerUri
import okhttp3.Request
import okio.Okio
import java.io.IOException

object StickerExporter {

    /**
     * Nothing runs until subscription, and each subscriber starts its own pass over the list.
     */
    fun exportStickers(stickerList: IntArray, layers: String): Observable<Pair<Int, Int>> {
        return Observable.create(StickerDownloadTask(stickerList, layers))
    }

    private class StickerDownloadTask(private val stickerList: IntArray, private val layers: String) : ObservableOnSubscribe<Pair<Int, Int>> {
        override fun subscribe(source: ObservableEmitter<Pair<Int, Int>>) {
            val file = AppStorage().getPrivateFile(EllaToApp.appContext)
            try {
                for ((i, s) in stickerList.toList().withIndex()) {
                    if (source.isDisposed) {
                        return
                    }
                    if (!source.isDisposed) {
                        // Progress is one-based, so the first of 5 stickers emits (1, 5) before
                        // its download starts.
                        source.onNext(Pair(i + 1, stickerList.size))
                    }

                    // up to three attempts per sticker
                    for (j in 0..2) {
                        if (source.isDisposed) {
                            return
                        }
                        try {
                            val uri = buildStickerUri(layers, 460, s)
                            val response = HttpFetcher.client
                                    .newCall(Request.Builder().url(uri.toString()).build())
                                    .execute()
                            if (!response.isSuccessful) { response.close(); throw IOException("HTTP ${response.code()}") }
                            val bytes = response.body()!!.bytes()
                            Okio.buffer(Okio.sink(file)).write(bytes).close()
                            VKClient.sendGraffiti(file, 0, -163374216).blockingFirst()
                            Thread.sleep(700)
                            break
                        } catch (e: Exception) {
                            // A failure on the third attempt ends the whole export with that
                            // error, while earlier failures just retry.
                            if (j == 2) {
                                if (!source.isDisposed) {
                                    source.onError(e)
                                }
                                return
                            }
                        }
                    }
                }
                if (!source.isDisposed) {
                    source.onComplete()
                }
            } finally {
                PngFiles.deleteFile(file)
            }
        }
    }
}
