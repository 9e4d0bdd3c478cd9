/*
 * Contract for fetching pages as RxJava Observables, by size or by tag, and handing results to a
 * controller.
 */
package com.solranix.lists

import io.reactivex.Observable

interface PageLoader<T> {

    fun loadPage(controller: PagedListController, size: Int, refresh: Boolean): Observable<T>

    fun loadPageByTag(controller: PagedListController, tag: String, size: Int): Observable<T>

    fun publish(controller: PagedListController, result: Observable<T>, refresh: Boolean)

}
