package com.solranix.lists

import io.reactivex.c_2

/**
 * Loads pages by number or by tag, and hands results to the controller through publish.
 */
interface PageLoader<T> {

    fun loadPage(controller: PagedListController, page: Int, refresh: Boolean): c_2<T>

    fun loadPageByTag(controller: PagedListController, tag: String, size: Int): c_2<T>

    fun publish(controller: PagedListController, result: c_2<T>, refresh: Boolean)

}
