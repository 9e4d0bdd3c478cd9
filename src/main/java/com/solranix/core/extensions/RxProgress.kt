/*
 * Attaches a delayed progress dialog to an Observable. The dialog appears only if the stream is
 * still running after the delay, and it is dismissed on completion, error or disposal. Cancelling
 * the dialog disposes the subscription.
 */
package com.solranix.core.extensions

import android.app.Dialog
import android.app.ProgressDialog
import android.content.Context
import android.os.Handler
import android.os.Looper

import com.solranix.core.R

import io.reactivex.Observable

fun <T> Observable<T>.showProgress(
    context: Context,
    delay: Long = 500L,
    message: Int = R.string.loading,
    setCancelable: Boolean = true,
    setCanceledOnTouchOutside: Boolean = false
): Observable<T> {
    val handler = Handler(Looper.getMainLooper())
    val dialog = ProgressDialog(context).apply {
        setMessage(context.resources.getString(message))
        setCancelable(setCancelable)
        setCanceledOnTouchOutside(setCanceledOnTouchOutside)
    }
    return bindDialog(dialog, handler, delay)
}

fun <T> Observable<T>.bindDialog(
    dialog: Dialog, handler: Handler, delay: Long
): Observable<T> = this.doOnSubscribe { disposable ->
    handler.post { dialog.setOnCancelListener { disposable.dispose() } }
    // If the stream ends first, clearing the handler's queue cancels this show; for example, 200
    // ms of work with the default 500 ms delay shows nothing.
    handler.postDelayed({ dialog.show() }, delay)
}.doOnComplete { ->
    handler.removeCallbacksAndMessages(null)
    // Posted after the queue is cleared, so it cannot run before a pending show that would reopen
    // the dialog.
    handler.post { dialog.dismiss() }
}.doOnError { _: Throwable ->
    handler.removeCallbacksAndMessages(null)
    handler.post { dialog.dismiss() }
}.doOnDispose { ->
    handler.removeCallbacksAndMessages(null)
    handler.post { dialog.dismiss() }
}
