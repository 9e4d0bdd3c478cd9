/*
 * Adapts a lambda to SwipeRefreshLayout's refresh callback, running it on each pull-to-refresh.
 */
package com.solranix.lists

import android.support.v4.widget.SwipeRefreshLayout

internal class RefreshListener(private val action: ()->Unit) : SwipeRefreshLayout.OnRefreshListener {

    override fun onRefresh() {
        action()
    }

}
