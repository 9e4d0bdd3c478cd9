package com.solranix.lists

/**
 * Paging status a list exposes, plus a way to clear it.
 */
interface PagingState {
    val itemCount: Int
    val isEmpty: Boolean
    fun clear()
}
