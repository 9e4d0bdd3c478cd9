/*
 * Calls preloadCallback for up to preloadCount positions in the direction of scrolling. Scrolling
 * down preloads from the last visible position onward, and scrolling up preloads from the first
 * visible position backward. onScrolled clamps the visible range to the content item count. It
 * hands off to ScrollDirectionListener only when the count or range changed, which stops repeated
 * preloads for the same range. Nothing is preloaded while the list is settling or empty, and an
 * exception thrown by the callback is dropped for that position.
 */
package com.solranix.lists.scroll

import android.support.v7.widget.RecyclerView
import com.solranix.lists.ListUtils

class PreloadScrollListener(private val preloadCount: Int,
                            private val preloadCallback: (Int) -> Unit,
                            private val contentItemCountProvider: () -> Int) : ScrollDirectionListener() {

    private var scrollState = RecyclerView.SCROLL_STATE_IDLE
    private var lastItemCount = -1
    private var lastFirstPosition = -1
    private var lastLastPosition = -1

    override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        scrollState = newState
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        var firstPosition = ListUtils.findFirstVisiblePosition(recyclerView)
        var lastPosition = ListUtils.findLastVisiblePosition(recyclerView)
        val itemCount = contentItemCountProvider()

        if (firstPosition < 0) {
            firstPosition = 0
        }
        if (lastPosition < 0) {
            lastPosition = 0
        } else
        if (lastPosition >= itemCount) {
            lastPosition = itemCount - 1
        }

        // The fields are saved before super.onScrolled because onScrollDown and onScrollUp read
        // them.
        if (lastItemCount != itemCount || lastFirstPosition != firstPosition || lastLastPosition != lastPosition) {
            lastItemCount = itemCount
            lastFirstPosition = firstPosition
            lastLastPosition = lastPosition
            super.onScrolled(recyclerView, dx, dy)
        }
    }

    override fun onScrollDown() {
        if (lastItemCount != 0 && scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
            for (i in 0 until preloadCount) {
                // Starts at the last visible position itself: lastLastPosition 10, preloadCount 3
                // and count 12 preload 10 and 11, then stop at 12.
                val position = lastLastPosition + i
                if (position >= lastItemCount) {
                    break
                }
                try {
                    preloadCallback(position)
                } catch (ignored: Exception) {}
            }
        }
    }

    override fun onScrollUp() {
        if (lastItemCount != 0 && scrollState != RecyclerView.SCROLL_STATE_SETTLING) {
            for (i in 0 until preloadCount) {
                // lastFirstPosition 1 with preloadCount 3 preloads 1 and 0, then stops at -1.
                val position = lastFirstPosition - i
                if (position < 0) {
                    break
                }
                try {
                    preloadCallback(position)
                } catch (ignored: Exception) {}
            }
        }
    }

}
