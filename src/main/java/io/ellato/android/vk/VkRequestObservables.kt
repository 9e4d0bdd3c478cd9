package io.ellato.android.vk

import com.vk.sdk.api.c
import com.vk.sdk.api.e
import com.vk.sdk.api.f
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.IOException

fun e.toObservable(): Observable<f> {
    return Observable.create(ObservableOnSubscribe<f> l@ { emitter ->
        emitter.setCancellable { i() }

        try {
            var result: f? = null
            var error: c? = null

            // The outcome is read right after this call returns, so only callbacks that have
            // already fired count toward what gets emitted.
            b(object : e.a() {
                override fun a(response: f) {
                    result = response
                }

                override fun a(error_: c?) {
                    error = error_
                }
            })

            if (emitter.isDisposed) {
                return@l
            }

            // Neither callback fired: fail instead of completing with no item.
            if (result == null && error == null) {
                throw IOException("Can't parse response")
            } else if (error != null) {
                throw IOException(error!!.e)
            } else if (result != null) {
                if (!emitter.isDisposed) {
                    emitter.onNext(result as f)
                    emitter.onComplete()
                }
            } else {
                throw IOException("Request error")
            }

        } catch (e: Exception) {
            // Errors raised after disposal are dropped; RxJava would pass them to the global error
            // handler.
            if (!emitter.isDisposed) {
                emitter.onError(e)
            }
        }
    }
            ).b(io.reactivex.e.a.b()).a(AndroidSchedulers.mainThread())
}
