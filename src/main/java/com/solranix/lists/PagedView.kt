/*
 * Wraps a RecyclerView in a FrameLayout with stacked full-screen progress, empty and error views,
 * optionally nested in a SwipeRefreshLayout. The constructors read styled attributes that choose
 * the view classes, build the children, and keep the inline view class names for later. setAdapter
 * wraps the caller's adapter in LoadStateAdapter, which shows inline loading or error rows at
 * either end. The show methods toggle visibility and set those rows.
 */
package com.solranix.lists

import android.annotation.TargetApi
import android.content.Context
import android.content.res.TypedArray
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.solranix.lists.view.DefaultEmptyView
import com.solranix.lists.view.DefaultErrorView
import com.solranix.lists.view.DefaultInlineErrorView
import com.solranix.lists.view.DefaultInlineProgressView
import com.solranix.lists.view.DefaultProgressView
import com.solranix.lists.view.RetryFrameLayout

open class PagedView : FrameLayout {
    var contentView: View? = null
    var progressView: View? = null
    var emptyView: View? = null
    var errorView: RetryFrameLayout? = null
    var swipeRefreshView: SwipeRefreshLayout? = null
    private var loadDirection = LoadDirection.BOTTOM
    /**
     * Created in a property initializer, which runs before any constructor body, so
     * applyAttributes can already nest it in the refresh layout.
     */
    val recyclerView: RecyclerView = LayoutInflater.from(context).inflate(R.layout.recyclerview, null, false) as RecyclerView

    var retryClickAction: (() -> Unit)? = null
    var inlineRetryClickAction: (() -> Unit)? = null
    private var adapterWrapper: LoadStateAdapter? = null

    /**
     * Unregisters the old observer from the current wrapper and registers the new one. With no
     * adapter yet, the observer is only stored, and setAdapter attaches it later.
     */
    var dataObserver: RecyclerView.AdapterDataObserver? = null
        set(value) {
            adapterWrapper?.let { adapter ->
                field?.let { adapter.unregisterAdapterDataObserver(it) }
            }
            field = value
            adapterWrapper?.let { adapter ->
                field?.let { adapter.registerAdapterDataObserver(it) }
            }
        }
    /**
     * Removes the previous decoration first so assignments never stack. The new one is inserted at
     * index 0, ahead of other decorations.
     */
    var itemDecoration: RecyclerView.ItemDecoration? = null
        set(value) {
            field?.also { recyclerView.removeItemDecoration(it) }
            field = value
            value?.also { recyclerView.addItemDecoration(it, 0) }
        }
    /**
     * Kept because setAdapter builds LoadStateAdapter after construction. applyAttributes always
     * fills these with a default, so the !! there holds.
     */
    private var inlineErrorViewClass: String? = null
    private var inlineProgressViewClass: String? = null

    constructor(context: Context?) : super(context) {
        initAttributes(context!!, null, 0, 0)
    }

    constructor(context: Context?, attributeSet: AttributeSet?) : super(context, attributeSet) {
        initAttributes(context!!, attributeSet, 0, 0)
    }

    constructor(context: Context?, attributeSet: AttributeSet?, defStyle: Int) : super(context, attributeSet, defStyle) {
        initAttributes(context!!, attributeSet, defStyle, 0)
    }

    @TargetApi(21)
    constructor(context: Context?, attributeSet: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attributeSet, defStyleAttr, defStyleRes) {
        initAttributes(context!!, attributeSet, defStyleAttr, defStyleRes)
    }

    private fun initAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.PagedView, defStyleAttr, defStyleRes)
        applyAttributes(context, ta)
        ta.recycle()
    }

    private fun applyAttributes(context: Context, a: TypedArray) {
        // Defaults are swipe refresh on, the library's default view classes, and loadDirection 2,
        // which fromValue maps to BOTTOM.
        val addSwipeRefresh = a.getBoolean(R.styleable.PagedView_swipeRefresh, true)
        val errorViewClass: String = a.getString(R.styleable.PagedView_errorView) ?: DefaultErrorView::class.java.name
        val emptyViewClass: String = a.getString(R.styleable.PagedView_emptyView) ?: DefaultEmptyView::class.java.name
        val progressViewClass: String = a.getString(R.styleable.PagedView_progressView) ?: DefaultProgressView::class.java.name
        inlineErrorViewClass = a.getString(R.styleable.PagedView_inlineErrorView) ?: DefaultInlineErrorView::class.java.name
        inlineProgressViewClass = a.getString(R.styleable.PagedView_inlineProgressView) ?: DefaultInlineProgressView::class.java.name
        loadDirection = LoadDirection.fromValue(a.getInt(R.styleable.PagedView_loadDirection, 2))

        when {
            // With swipe refresh on, the SwipeRefreshLayout becomes contentView, so showing or
            // hiding content toggles the list and its spinner together.
            addSwipeRefresh -> {
                swipeRefreshView = SwipeRefreshLayout(context).apply {
                    addView(recyclerView)
                    contentView = this
                    val ta =
                            context.obtainStyledAttributes(TypedValue().data, intArrayOf(R.attr.colorAccent))
                    setColorSchemeColors(ta.getColor(0, 0))
                    ta.recycle()
                }
            }
            else -> {
                swipeRefreshView = null
                contentView = recyclerView
            }
        }
        // A custom errorView class must extend RetryFrameLayout or this cast throws. The retry
        // lambda reads retryClickAction at click time, so assigning it later still takes effect.
        this.errorView = ListUtils.createView(context, errorViewClass) as RetryFrameLayout
        this.errorView!!.retryAction = {
            retryClickAction?.invoke()
        }
        this.emptyView = ListUtils.createView(context, emptyViewClass)
        this.progressView = ListUtils.createView(context, progressViewClass)
        recyclerView.itemAnimator = null
        // FrameLayout draws later children on top, so error covers progress, which covers empty,
        // which covers content.
        addView(contentView)
        addView(this.emptyView)
        addView(this.progressView)
        addView(this.errorView)
    }

    fun addScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.addOnScrollListener(listener)
    }

    fun removeScrollListener(listener: RecyclerView.OnScrollListener) {
        recyclerView.removeOnScrollListener(listener)
    }

    fun setOnRefreshListener(listener: (() -> Unit)?) {
        // A null listener clears the refresh callback. Without swipe refresh the call does
        // nothing.
        swipeRefreshView?.setOnRefreshListener(listener?.let { RefreshListener(it) })
    }

    fun <T : RecyclerView.Adapter<VH>, VH : RecyclerView.ViewHolder> setAdapter(adapter: T) {
        // Detaches the observer from the old wrapper first, or it would stay registered on an
        // adapter the list no longer uses.
        adapterWrapper?.let { a ->
            dataObserver?.let { a.unregisterAdapterDataObserver(it) }
        }
        adapterWrapper = LoadStateAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>, inlineErrorViewClass!!, inlineProgressViewClass!!, { inlineRetryClickAction?.invoke() })
        recyclerView.adapter = adapterWrapper
        adapterWrapper?.let { a ->
            dataObserver?.let { a.registerAdapterDataObserver(it) }
        }
        // Notifies the observer once, because registering it reports nothing about the new
        // adapter's items.
        dataObserver?.onChanged()
    }

    fun showProgress() {
        resetLoadingState()
        // Each full-screen show method first clears the inline header and footer rows. The four
        // views are public vars, so setting any of them to null makes these !! calls throw.
        setVisibleViews(1, progressView!!, contentView!!, errorView!!, emptyView!!)
    }

    fun showError() {
        resetLoadingState()
        setVisibleViews(1, errorView!!, progressView!!, contentView!!, emptyView!!)
    }

    fun showContent() {
        resetLoadingState()
        setVisibleViews(1, contentView!!, errorView!!, progressView!!, emptyView!!)
    }

    fun showEmpty() {
        resetLoadingState()
        setVisibleViews(2, contentView!!, emptyView!!, errorView!!, progressView!!)
    }

    /**
     * atTop selects the header, otherwise the footer. Loading passes EXTRA_DETERMINATE_FOOTER, an
     * error passes 2.
     */
    fun showInlineLoading(atTop: Boolean) {
        // Inline states do not reset first: showInlineLoading(true) sets the header and leaves any
        // footer state as it was.
        setVisibleViews(1, contentView!!, errorView!!, progressView!!, emptyView!!)
        when {
            atTop -> adapterWrapper?.setHeader(LoadStateAdapter.EXTRA_DETERMINATE_FOOTER)
            else -> adapterWrapper?.setFooter(LoadStateAdapter.EXTRA_DETERMINATE_FOOTER)
        }
    }

    fun showInlineError(atTop: Boolean) {
        setVisibleViews(1, contentView!!, errorView!!, progressView!!, emptyView!!)
        when {
            atTop -> adapterWrapper?.setHeader(2)
            else -> adapterWrapper?.setFooter(2)
        }
    }

    fun resetLoadingState() {
        // EXTRA_NONE clears both the header and footer loading states.
        adapterWrapper?.setHeader(LoadStateAdapter.EXTRA_NONE)
        adapterWrapper?.setFooter(LoadStateAdapter.EXTRA_NONE)
    }

    fun stopRefreshing() {
        // Only stops the refresh spinner; visibility and inline rows stay as they are.
        swipeRefreshView?.isRefreshing = false
    }

    // Shows the first enabledViewsCount views and hides the rest.
    private fun setVisibleViews(
        enabledViewsCount: Int,
        vararg views: View
    ) {
        // For showEmpty, count 2 makes content and empty VISIBLE and leaves error and progress
        // GONE, so callers list the shown views first.
        for (i in 0 until enabledViewsCount) {
            views[i].visibility = View.VISIBLE
        }
        for (i in enabledViewsCount until views.size) {
            views[i].visibility = View.GONE
        }
    }
}
