/*
 * Exercises PagedListController with a PagedView and a Words adapter, with Source acting as both
 * PagingState and PageLoader. Every page request returns a fresh PublishSubject saved with its
 * tag, and each test answers the latest one by hand with a pair of total count and items. It then
 * reads which state view shows, what the adapter holds and which tags were asked for. The last
 * test drives LoadStateAdapter alone and records the change events it forwards.
 */
package com.solranix.lists

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.solranix.lists.adapter.ItemListAdapter
import com.solranix.lists.view.DefaultInlineErrorView
import com.solranix.lists.view.DefaultInlineProgressView
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PagedListTest {

    /**
     * Minimal adapter: each row is a TextView showing its string.
     */
    private class Words : ItemListAdapter<String, RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context)) {}
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder.itemView as TextView).text = getItem(position)
        }
    }

    /** A list the way an app joins it: the activity is the PagingState and the PageLoader. */
    private inner class Source : PagingState, PageLoader<Pair<Int, List<String>>> {
        val requests = ArrayList<Pair<String, PublishSubject<Pair<Int, List<String>>>>>()
        /**
         * State is read straight from the adapter, so it changes only when publish adds or
         * replaces rows or the controller clears them.
         */
        override val itemCount get() = adapter.size()
        override val isEmpty get() = adapter.size() == 0
        override fun clear() = adapter.clear()
        /**
         * Ignores size and refresh, so the first page is always requested as tag "0".
         */
        override fun loadPage(controller: PagedListController, size: Int, refresh: Boolean) = loadPageByTag(controller, "0", size)
        override fun loadPageByTag(controller: PagedListController, tag: String, size: Int): Observable<Pair<Int, List<String>>> =
            PublishSubject.create<Pair<Int, List<String>>>().also { requests += tag to it }
        override fun publish(controller: PagedListController, result: Observable<Pair<Int, List<String>>>, refresh: Boolean) {
            // A refresh replaces the rows and anything else appends them, and the pair's first
            // value becomes the total. The empty error handler keeps a failed request from
            // surfacing as an unhandled RxJava error.
            result.subscribe({
                if (refresh) adapter.replaceItems(it.second) else adapter.addItems(it.second)
                controller.setTotalCount(it.first)
            }, {})
        }
    }

    private val adapter = Words()
    private lateinit var view: PagedView
    private lateinit var source: Source

    @Before
    fun setUp() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        view = PagedView(activity)
        activity.setContentView(view)
        view.recyclerView.layoutManager = LinearLayoutManager(activity)
        view.setAdapter(adapter)
        source = Source()
        // Attaching starts the first load, so each test begins with a tag "0" request pending and
        // the progress view shown.
        PagedListController(source, source, pageSize = 3).attach(view)
    }

    private fun page(from: Int, count: Int) = (from until from + count).map { "chat $it" }

    /**
     * Exactly one of the four state views may be visible; single throws otherwise.
     */
    private fun shown(): View = listOf(view.progressView, view.contentView, view.emptyView, view.errorView).single { it!!.visibility == View.VISIBLE }!!

    @Test
    fun loadsPagesByTagUntilTheTotal() {
        assertEquals(view.progressView, shown())
        source.requests.last().second.apply { onNext(7 to page(0, 3)); onComplete() }
        assertEquals(view.contentView, shown())
        assertEquals(3, adapter.itemCount)

        // With a total of 7 and a page size of 3, the tags follow the item count: 0, 3, 6. Once 7
        // items are loaded, no further request is made.
        view.inlineRetryClickAction!!()
        assertEquals("3", source.requests.last().first)
        source.requests.last().second.apply { onNext(7 to page(3, 3)); onComplete() }
        view.inlineRetryClickAction!!()
        assertEquals("6", source.requests.last().first)
        source.requests.last().second.apply { onNext(7 to page(6, 1)); onComplete() }
        assertEquals(7, adapter.itemCount)
        assertEquals("chat 6", adapter.getItem(6))

        val before = source.requests.size
        view.inlineRetryClickAction!!()
        assertEquals("no page past the total", before, source.requests.size)
    }

    @Test
    fun pullToRefreshReloadsTheFirstPage() {
        source.requests.last().second.apply { onNext(7 to page(0, 3)); onComplete() }
        // The refresh listener has no public getter, so it is read from the field and fired
        // directly; it asks for tag "0" again and replaces the rows.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(view.swipeRefreshView, "mListener").onRefresh()
        assertEquals(listOf("0", "0"), source.requests.map { it.first })
        source.requests.last().second.apply { onNext(2 to listOf("new")); onComplete() }
        assertEquals(listOf("new"), adapter.list)
    }

    @Test
    fun anEmptyFirstPageShowsTheEmptyView() {
        source.requests.last().second.apply { onNext(0 to emptyList()); onComplete() }
        // Both the content and the empty view are visible here, so shown() would throw; all
        // visible views are collected instead.
        assertEquals(setOf(view.contentView, view.emptyView), listOf(view.progressView, view.contentView, view.emptyView, view.errorView)
            .filter { it!!.visibility == View.VISIBLE }.toSet())
    }

    @Test
    fun aFailedFirstPageShowsTheErrorAndRetryLoadsAgain() {
        source.requests.last().second.onError(RuntimeException("offline"))
        assertEquals(view.errorView, shown())
        view.errorView!!.retry()
        // Retry shows progress again and opens a second request, and onNext alone, without
        // onComplete, already brings the content back.
        assertEquals(view.progressView, shown())
        assertEquals(2, source.requests.size)
        source.requests.last().second.onNext(3 to page(0, 3))
        assertEquals(view.contentView, shown())
    }

    @Test
    fun aFailedNextPageRetriesWhenTheNetworkComesBack() {
        source.requests.last().second.apply { onNext(7 to page(0, 3)); onComplete() }
        view.inlineRetryClickAction!!()
        source.requests.last().second.onError(RuntimeException("offline"))
        // Lets the failure settle before the connectivity broadcast; three seconds of looper time
        // then cover the retry, which asks for tag "3" again.
        shadowOf(Looper.getMainLooper()).idle()
        view.context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(listOf("0", "3", "3"), source.requests.map { it.first })
    }

    @Test
    fun listChangesReachTheOuterAdapterPastTheHeader() {
        val outer = LoadStateAdapter(adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>,
            DefaultInlineErrorView::class.java.name, DefaultInlineProgressView::class.java.name) {}
        val events = ArrayList<String>()
        outer.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(start: Int, count: Int) { events += "insert $start $count" }
            override fun onItemRangeRemoved(start: Int, count: Int) { events += "remove $start $count" }
        })
        // The header row lands at 0, and "a" at inner 0 becomes 1. "b" and "c" land at 2, so
        // removing "b" removes 2. The footer after the header and two items is 3, making four
        // rows.
        outer.setHeader(LoadStateAdapter.EXTRA_DETERMINATE_FOOTER)
        adapter.insertItem(0, "a")
        adapter.addItems(listOf("b", "c"))
        adapter.removeFirstMatch { it == "b" }
        outer.setFooter(2)
        assertEquals(listOf("insert 0 1", "insert 1 1", "insert 2 2", "remove 2 1", "insert 3 1"), events)
        assertEquals(4, outer.itemCount)
        // The header set with EXTRA_DETERMINATE_FOOTER reports TYPE_LOADING, and the footer set
        // with 2 reports TYPE_FAILURE.
        assertEquals(LoadStateAdapter.TYPE_LOADING, outer.getItemViewType(0))
        assertEquals(LoadStateAdapter.TYPE_FAILURE, outer.getItemViewType(3))
        outer.setFooter(LoadStateAdapter.EXTRA_NONE)
        assertEquals("the footer row after the header goes", "remove 3 1", events.last())
    }
}
