/*
 * Keeps weak references to FrescoDrawables whose loads still failed after all retries, and
 * resubmits their requests when refreshAll is called. FrescoDrawable registers itself from its
 * failure listener. refreshAll resubmits every live drawable and then empties the list, so a
 * drawable that fails again registers anew.
 */
package com.solranix.imageloader

import android.os.Handler
import android.os.Looper

import com.solranix.core.NetworkStateReceiver

import java.lang.ref.WeakReference

object DrawableRegistry {

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Weak references let a registered drawable be garbage collected. register checks for an equal
     * live entry before adding, then drops cleared entries.
     */
    private val drawables = ArrayList<WeakReference<FrescoDrawable>>()

    fun register(d: FrescoDrawable) {
        if (!contains(d)) {
            drawables.add(WeakReference(d))
        }
        removeCollected()
    }

    fun refreshAll() {
        resubmitAll()
    }

    private fun resubmitAll() {
        val iterator = drawables.iterator()
        while (iterator.hasNext()) {
            val d = iterator.next().get()
            d?.resubmitRequest()
        }
        drawables.clear()
    }

    private fun contains(d: FrescoDrawable): Boolean {
        for (i in 0 until drawables.size) {
            if (drawables[i].get() == d) {
                return true
            }
        }
        return false
    }

    private fun removeCollected() {
        val iterator = drawables.iterator()
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove()
            }
        }
    }

    fun createNetworkReceiver(): NetworkStateReceiver {
        // Builds a NetworkStateReceiver that is handed refreshAll as its callback.
        return NetworkStateReceiver(2000L, { refreshAll() }, null)
    }
}
