package com.solranix.lists

/**
 * Paging status a list exposes, plus a way to reload it.
 */
interface PagingState {
    val itemCount: Int
    val isLoading: Boolean
    fun refresh()
}
