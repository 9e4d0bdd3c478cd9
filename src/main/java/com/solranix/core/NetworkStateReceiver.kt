/*
 * Reports connectivity changes through optional connected or disconnected callbacks, each posted
 * after delayMillis on the main thread. onReceive captures the network state when the broadcast
 * arrives. If broadcasts arrive within a second of each other, the newer one cancels the pending
 * report. The registered flag keeps register from registering twice.
 */
package com.solranix.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class NetworkStateReceiver(
    private val delayMillis: Long = 500L,
    private val onConnected: (() -> Unit)? = null,
    private val onDisconnected: (() -> Unit)? = null
) : BroadcastReceiver() {
    private var registered = false
    private var lastCheckTime: Long = 0
    private val handler = Handler(Looper.getMainLooper())

    override fun onReceive(context: Context, intent: Intent?) {
        // Skips the sticky broadcast replayed at registration, so only later changes trigger a
        // callback.
        if (isInitialStickyBroadcast) return
        if (intent?.action != ConnectivityManager.CONNECTIVITY_ACTION) return
        if (intent?.extras == null) return
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // Captured now, so the delayed callback reports the state at this broadcast.
        val isConnected = activeNetwork != null && activeNetwork.isConnected
        // A broadcast arriving within a second of the last one replaces its pending report
        if (SystemClock.elapsedRealtime() - lastCheckTime < 1000) handler.removeCallbacksAndMessages(null)
        // With delay 500, broadcasts at 0 and 300 ms give one callback at 800 ms, because the
        // second clears the first's pending report.
        lastCheckTime = SystemClock.elapsedRealtime()

        handler.postDelayed({
            if (isConnected) onConnected?.invoke()
            else onDisconnected?.invoke()
        }, delayMillis)
    }

    fun register(context: Context) {
        if (registered) return
        try {
            val filter = IntentFilter().apply { addAction(ConnectivityManager.CONNECTIVITY_ACTION) }
            context.registerReceiver(this, filter)
            // Set only after registerReceiver succeeds, so a failed attempt can be retried.
            registered = true
        } catch (e: Exception) {
        }
    }

    fun unregister(context: Context) {
        // Cleared before the call, so register can run again even if unregisterReceiver throws.
        registered = false
        try {
            context.unregisterReceiver(this)
        } catch (e: Exception) {
        }
    }
}
