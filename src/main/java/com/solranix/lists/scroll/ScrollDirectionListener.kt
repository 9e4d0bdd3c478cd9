/*
 * Turns vertical scroll deltas into onScrollDown for positive dy and onScrollUp for negative dy.
 */
package com.solranix.lists.scroll

import android.support.v7.widget.RecyclerView

abstract class ScrollDirectionListener : RecyclerView.OnScrollListener() {

    private var threshold = 2

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Moves of threshold pixels or less are ignored: dy 2 or -2 does nothing, while 3 calls
        // onScrollDown.
        if (Math.abs(dy) > threshold) {
            if (dy > 0) {
                onScrollDown()
            } else {
                onScrollUp()
            }
        }
    }

    abstract fun onScrollUp()

    abstract fun onScrollDown()

}
