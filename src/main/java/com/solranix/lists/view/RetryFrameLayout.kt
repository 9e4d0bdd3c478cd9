package com.solranix.lists.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import com.solranix.core.NetworkStateReceiver

/**
 * While visible, it listens for network changes through the receiver and calls retry() on them.
 */
open class RetryFrameLayout : FrameLayout {

    var retryAction: (() -> Unit)? = null

    private var lastRetryTime: Long = 0
    private val networkStateReceiver = NetworkStateReceiver(2000L, { retry() }, null)

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    override fun setVisibility(newVisibility: Int) {
        // Read before super changes it, so the transition can be detected.
        val oldVisibility = visibility

        super.setVisibility(newVisibility)

        // The receiver is registered on a change into VISIBLE and unregistered on a change out
        // of it. Repeating the same value never registers or unregisters twice.
        if (newVisibility == View.VISIBLE && oldVisibility != View.VISIBLE) {
            networkStateReceiver.register(context)
        } else if (newVisibility != View.VISIBLE && oldVisibility == View.VISIBLE) {
            networkStateReceiver.unregister(context)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // A view that is created visible never changes into VISIBLE, so it registers here.
        if (visibility == View.VISIBLE) {
            networkStateReceiver.register(context)
        }
    }

    public override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // A view that is not visible was already unregistered in setVisibility.
        if (visibility == View.VISIBLE) {
            networkStateReceiver.unregister(context)
        }
    }

    fun retry() {
        // Ignore repeated retries within 400 ms
        if (System.currentTimeMillis() - lastRetryTime < 400) return

        // Updated even when retryAction is null, so that call still blocks the next 400 ms. The
        // first call always passes because the time starts at 0.
        lastRetryTime = System.currentTimeMillis()

        retryAction?.invoke()
    }

}
