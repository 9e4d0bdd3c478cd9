/*
 * Wraps a VK SDK request in an RxJava Observable that emits its single response or an IOException.
 * The request runs through executeSyncWithListener on the io scheduler, the listener callbacks
 * store the outcome in locals, and results are delivered on the Android main thread; disposing
 * cancels the request.
 */
package io.ellato.android.vk

import com.vk.sdk.api.VKError
import com.vk.sdk.api.VKRequest
import com.vk.sdk.api.VKResponse
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.IOException

fun VKRequest.toObservable(): Observable<VKResponse> {
    return Observable.create(ObservableOnSubscribe<VKResponse> l@ { emitter ->
        emitter.setCancellable { cancel() }

        try {
            var result: VKResponse? = null
            var error: VKError? = null

            executeSyncWithListener(object : VKRequest.VKRequestListener() {
                override fun onComplete(response: VKResponse) {
                    result = response
                }

                override fun onError(error_: VKError?) {
                    error = error_
                }
            })

            // Once disposed, the outcome is dropped silently rather than emitted.
            if (emitter.isDisposed) {
                return@l
            }

            // If neither callback fired, this is treated as an unparseable response; an SDK error
            // wins over a response if both were set.
            if (result == null && error == null) {
                throw IOException("Can't parse response")
            } else if (error != null) {
                throw IOException(error!!.errorMessage)
            } else if (result != null) {
                if (!emitter.isDisposed) {
                    emitter.onNext(result as VKResponse)
                    emitter.onComplete()
                }
            } else {
                throw IOException("Request error")
            }

        } catch (e: Exception) {
            if (!emitter.isDisposed) {
                emitter.onError(e)
            }
        }
    }
            ).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
}
