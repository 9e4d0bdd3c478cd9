/*
 * Tracks one delay window on the main-thread Handler by queuing an empty message; the window stays
 * open while that message is pending. checkAndSchedule reports an open window or opens a new one.
 */
package com.solranix.core

import android.os.Handler
import android.os.Looper

class Debouncer(private val delayMillis: Long) {

    private val handler = Handler(Looper.getMainLooper())

    @Synchronized
    fun hasPendingMessage(): Boolean {
        return handler.hasMessages(MESSAGE_ID)
    }

    // Returns true while a previous delay is still running, otherwise starts a new one
    @Synchronized
    fun checkAndSchedule(): Boolean {
        val isPending = hasPendingMessage()
        if (isPending) return true
        schedule()
        return false
    }

    @Synchronized
    fun schedule() {
        scheduleDelayed(delayMillis)
    }

    @Synchronized
    fun scheduleDelayed(delayMillis: Long) {
        // Calling this while a message is queued adds a second one, so the window lasts until the
        // later message is delivered.
        handler.sendEmptyMessageDelayed(MESSAGE_ID, delayMillis)
    }

    companion object {
        private val MESSAGE_ID = 0
        /**
         * Shared instance with a 100 ms window, so every caller of it shares one window.
         */
        val instance = Debouncer(100L)
    }
}
