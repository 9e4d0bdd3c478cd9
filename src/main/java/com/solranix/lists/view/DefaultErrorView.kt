/*
 * Shows the default_error_view layout and turns a tap on its error button into a retry through
 * RetryFrameLayout, which drops taps that come within 400 ms of the last one and then runs
 * retryAction. Every constructor inflates the layout, looks up both child views and wires the
 * click, so both fields are set before any caller touches them.
 */
package com.solranix.lists.view

import android.content.Context
import android.support.annotation.Keep
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView

import com.solranix.lists.R

@Keep
class DefaultErrorView : RetryFrameLayout {

    /**
     * Public so callers can change the message or button text; each stays null if the layout has
     * no view with that id.
     */
    var errorText: TextView? = null
    var errorButton: TextView? = null

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(context).inflate(R.layout.default_error_view, this, true)
        errorText = findViewById(R.id.error_text)
        errorButton = findViewById(R.id.error_button)
        errorButton?.setOnClickListener { retry() }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.default_error_view, this, true)
        errorText = findViewById(R.id.error_text)
        errorButton = findViewById(R.id.error_button)
        errorButton?.setOnClickListener { retry() }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.default_error_view, this, true)
        errorText = findViewById(R.id.error_text)
        errorButton = findViewById(R.id.error_button)
        errorButton?.setOnClickListener { retry() }
    }

}
