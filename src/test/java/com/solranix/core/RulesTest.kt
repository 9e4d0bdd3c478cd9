/*
 * Unit checks for small paging, debouncing, network and grid-spacing helpers under Robolectric,
 * with time moved by idling the main looper rather than by sleeping.
 */
package com.solranix.core

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.solranix.lists.PageCursor
import com.solranix.lists.decoration.GridSpacingDecoration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun pagingStateAdvancesUntilTheTarget() {
        // With size 30 from 0: 0+30 < 100 gives 30, and 30+30 < 100 gives 60. Then 60+30 reaches
        // 90, so text becomes null and number reads 0.
        val state = PageCursor(30).apply { text = "0" }
        state.advanceTo(100)
        assertEquals("30", state.text)
        state.advanceTo(100)
        assertEquals(60, state.number)
        state.advanceTo(90)
        assertNull("the last page reached", state.text)
        assertEquals(0, state.number)
    }

    @Test
    fun debouncerBlocksRepeatsWithinItsDelay() {
        val debouncer = Debouncer(100L)
        // The first call passes (false) and starts the 100 ms delay. A repeat inside the delay
        // reports true, and after 150 ms of looper time calls pass again.
        assertFalse(debouncer.checkAndSchedule())
        assertTrue(debouncer.checkAndSchedule())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150))
        assertFalse(debouncer.checkAndSchedule())
    }

    @Test
    fun networkReceiverReportsTheLastOfQuickChanges() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        val events = ArrayList<String>()
        NetworkStateReceiver(500L, { events += "connected" }, { events += "disconnected" }).register(app)
        // Goes offline, then online, 300 ms apart, each inside the 500 ms delay, so only the later
        // change is reported; the final second lets that report fire.
        for (network in listOf<NetworkInfo?>(null, online)) {
            connectivity.setActiveNetworkInfo(network)
            // The shadow's active network is set to match the broadcast extra, so the receiver
            // sees one consistent state.
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, network == null))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(listOf("connected"), events)
    }

    @Test
    fun gridSpacingGivesEdgesHalvesAndTheLastRow() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val list = RecyclerView(activity)
        val layout = GridLayoutManager(activity, 2)
        layout.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // Position 0 spans both columns, so the rows are [0], [1, 2] and [3, 4].
            override fun getSpanSize(position: Int) = if (position == 0) 2 else 1
        }
        list.layoutManager = layout
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
            override fun getItemCount() = 5
        }
        // Going by the asserts, outer edges get 24 and the facing sides between columns get half
        // of 10. Every item gets 10 on top and the last row 10 below, while position 4, rejected
        // by the lambda, gets nothing.
        val decoration = GridSpacingDecoration(10, 24) { it != 4 }
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()
        // Asks the decoration directly for the offsets of each laid-out child.
        fun offsets(position: Int) = Rect().also { decoration.getItemOffsets(it, list.getChildAt(position), list, RecyclerView.State()) }
        assertEquals("full width", Rect(24, 10, 24, 0), offsets(0))
        assertEquals("first column", Rect(24, 10, 5, 0), offsets(1))
        assertEquals("last column", Rect(5, 10, 24, 0), offsets(2))
        assertEquals("last row", Rect(24, 10, 5, 10), offsets(3))
        assertEquals("filtered out", Rect(0, 0, 0, 0), offsets(4))
    }
}
