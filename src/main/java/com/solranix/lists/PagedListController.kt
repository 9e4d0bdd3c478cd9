/*
 * Drives paged loading of a list into an attached PagedView. Loads start from attach,
 * pull-to-refresh, retry actions or the scroll listener, and go through PageLoader with an Rx
 * transformer. That transformer updates the shared loading and error flags and redraws the view
 * when items arrive, on error, on termination and on disposal. The isLoading flag lets only one
 * load run at a time. attach must be called before any view state is shown, and detach unhooks
 * every listener and action it set.
 */
package com.solranix.lists

import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import io.reactivex.Observable
import io.reactivex.ObservableTransformer
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import com.solranix.lists.scroll.PreloadScrollListener

class PagedListController(
  private val dataSource: PageLoader<*>,
  private val dataDelegate: PagingState,
  private val clearOnError: Boolean = true,
  private val prefetchDistance: Int = 5,
  private val loadDirection: LoadDirection = LoadDirection.BOTTOM,
  preloadCallback: ((Int) -> Unit)? = null,
  preloadCount: Int = 3,
  private var autoLoad: Boolean = true,
  pageSize: Int = 30,
  cursor: String? = null) {

  private var hasError: Boolean = false
  /**
   * Is set when any load begins. It is cleared by the first emitted item or when the load ends.
   * While it is set and there is no error, updateView leaves the view unchanged.
   */
  private var isLoadingMore: Boolean = false
  private var isLoading: Boolean = false
  private var pagedView: PagedView? = null
  private val pageCursor = PageCursor()
  private val scrollListener: PageScrollListener = PageScrollListener()
  /**
   * Is null unless a preloadCallback was given. When present, it reads the current item count from
   * dataDelegate.
   */
  private val endlessListener: PreloadScrollListener?
  private val mainHandler: Handler = Handler(Looper.getMainLooper())

  init {
    when (preloadCallback) {
      null -> endlessListener = null
      else -> endlessListener = PreloadScrollListener(preloadCount, preloadCallback) {
        dataDelegate.itemCount
      }
    }
    pageCursor.size = pageSize
    pageCursor.text = cursor
  }

  fun attach(view: PagedView, force: Boolean = true, delay: Long = 0) {
    // Detaching first means listeners are never added twice to the same view or left on a previous
    // one.
    detach()
    pagedView = view
    endlessListener?.let { view.addScrollListener(endlessListener) }
    view.addScrollListener(scrollListener)
    view.setOnRefreshListener { loadItems(true) }
    view.retryClickAction = { loadMore() }
    // Clears hasError before reloading, so updateView and the scroll listener stop treating the
    // list as failed.
    view.inlineRetryClickAction = {
      hasError = false
      reload()
    }
    view.dataObserver = object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        updateView()
      }

      override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
        updateView()
      }

      override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
        updateView()
      }
    }
    // A load starts only when autoLoad is on and either force is set or the list is empty. For
    // example, attach(view, force = false) with items present skips loading and just shows the
    // content. With a nonzero delay, progress is shown at once and loadMore is posted to run
    // later.
    if (autoLoad && (force || isEmpty())) {
      if (delay == 0L) loadMore()
      else {
        showLoadingFirst()
        mainHandler.postDelayed({ loadMore() }, delay)
      }
    } else updateView()
  }

  fun detach() {
    pagedView?.let { view ->
      endlessListener?.let { view.removeScrollListener(endlessListener) }
      view.removeScrollListener(scrollListener)
      view.setOnRefreshListener(null)
      view.dataObserver = null
      view.retryClickAction = null
      view.inlineRetryClickAction = null
      pagedView = null
    }
  }

  private fun showContent() {
    pagedView?.showContent()
  }

  private fun showEmpty() {
    pagedView?.showEmpty()
  }

  private fun showLoadingIndicator() {
    pagedView?.showInlineLoading(loadDirection == LoadDirection.TOP)
  }

  private fun showLoadingFirst() {
    pagedView?.showProgress()
  }

  private fun showInlineError() {
    pagedView?.showInlineError(loadDirection == LoadDirection.TOP)
  }

  private fun showRetry() {
    pagedView?.showError()
  }

  private fun stopRefreshing() {
    pagedView?.stopRefreshing()
  }

  private fun isEmpty(): Boolean {
    return dataDelegate.isEmpty
  }

  /**
   * Runs on both termination and disposal, so a cancelled load does not leave isLoading set and
   * block later loads.
   */
  private fun finishLoading() {
    isLoading = false
    isLoadingMore = false
    stopRefreshing()
  }

  /**
   * The view is only touched on the main thread. This runs inline when already there and is posted
   * otherwise. While isLoadingMore is set and no error is shown, the view is left unchanged.
   */
  private fun updateView() {
    val runnable = Runnable {
      if (hasError) {
        // An empty list gets the full-screen retry, while a list that already has items gets only
        // the inline error.
        if (isEmpty()) showRetry() else showInlineError()
      } else if (!isLoadingMore) {
        if (isEmpty()) showEmpty()
        else showContent()
      }
    }
    if (Looper.getMainLooper() == Looper.myLooper()) {
      runnable.run()
    } else {
      mainHandler.post(runnable)
    }
  }

  fun setTotalCount(totalCount: Int) {
    pageCursor.advanceTo(totalCount)
  }

  fun loadMore() {
    loadItems(false)
  }

  fun loadItems(refresh: Boolean) {
    // Returns without doing anything while a load is running. A pull-to-refresh during a load
    // therefore only stops its spinner later, through finishLoading.
    if (isLoading) return
    beginLoading(refresh, false)
    // The transformer here is always built with refresh = true. An error therefore clears the data
    // whenever clearOnError is set, even when this is called through loadMore.
    pageCursor.text = "0"
    val source = (dataSource as PageLoader<Any>).loadPage(this, pageCursor.size, refresh)
      .compose(createTransformer(true))
    (dataSource as PageLoader<Any>).publish(this, source, true)
  }

  fun reload() {
    loadWithCursor(false)
  }

  private fun loadWithCursor(deferred: Boolean) {
    val cursor = pageCursor.text
    // A cursor that is null or empty counts as having no further page, so nothing is loaded.
    if (isLoading || TextUtils.isEmpty(cursor)) return
    beginLoading(refresh = false, deferred = deferred)
    val publisher = dataSource as PageLoader<Any>
    val source = dataSource.loadPageByTag(this, cursor!!, pageCursor.size)
      .compose(createTransformer(false))
    publisher.publish(this, source, false)
  }

  private fun beginLoading(refresh: Boolean, deferred: Boolean) {
    isLoading = true
    isLoadingMore = true
    // A refresh leaves the view as it is, because the refresh state is shown by the view itself.
    // With deferred set, the progress or indicator change is posted to the handler instead of
    // being made inside the scroll callback.
    if (!refresh) {
      if (deferred) {
        mainHandler.post {
          if (isEmpty()) showLoadingFirst()
          else showLoadingIndicator()
        }
      } else if (isEmpty()) showLoadingFirst()
      else showLoadingIndicator()
    }
  }

  /**
   * hasError is set in doOnError before doOnTerminate runs finishLoading and updateView, so the
   * redraw after a failure shows the retry or inline error.
   */
  private fun createTransformer(refresh: Boolean): ObservableTransformer<Any, Any> {
    return object : ObservableTransformer<Any, Any> {
      override fun apply(upstream: Observable<Any>): Observable<Any> {
        return upstream
          .doOnNext(object : Consumer<Any> {
            override fun accept(t: Any) {
              hasError = false
              isLoadingMore = false
              updateView()
            }
          })
          .doOnComplete(object : Action {
            override fun run() {
              hasError = false
            }
          })
          .doOnError(object : Consumer<Throwable> {
            override fun accept(t: Throwable) {
              if (refresh && clearOnError) dataDelegate.clear()
              hasError = true
            }
          })
          .doOnTerminate(object : Action {
            override fun run() {
              finishLoading()
              updateView()
            }
          })
          .doOnDispose(object : Action {
            override fun run() {
              finishLoading()
              updateView()
            }
          })
      }
    }
  }

  // Requests the next page once the visible edge is within prefetchDistance items of the list end.
  private inner class PageScrollListener : RecyclerView.OnScrollListener() {

    override fun onScrolled(view: RecyclerView?, dx: Int, dy: Int) {
      var shouldLoad = false
      // For example, with 40 items, a last visible position of 36 and a prefetchDistance of 5, 4
      // positions are left, so the next page is requested. With TOP, a first visible position of 3
      // also triggers a load.
      val itemCount = view!!.adapter.itemCount
      val direction = loadDirection
      when (direction) {
        LoadDirection.TOP -> {
          val firstPosition = ListUtils.findFirstVisiblePosition(view)
          shouldLoad = firstPosition < prefetchDistance
        }
        else -> {
          val lastPosition = ListUtils.findLastVisiblePosition(view)
          val positionsLeft = itemCount - lastPosition
          shouldLoad = positionsLeft < prefetchDistance
        }
      }
      // Scrolling never loads while an error is shown; only the retry actions clear that state.
      if (shouldLoad && autoLoad && !hasError) loadWithCursor(true)
    }
  }
}
