/*
 * Wraps an ArrayList and, after each mutating call, sends a matching AdapterDataObserver
 * notification to every registered observer. The list is changed before notifying, so observers
 * see the updated contents. replaceAll and clear report a full change instead of ranges.
 * createOffsetObserver relays these notifications to an adapter and shifts each position by a
 * provider's start offset, so the list's rows can follow other rows in that adapter.
 */
package com.solranix.lists.observable

import android.support.v7.widget.RecyclerView
import com.solranix.lists.ListUtils

class ObservableList <T>(initialCapacity: Int = 10) {

    companion object {
        /**
         * With no provider given, the offset defaults to 0.
         */
        fun createOffsetObserver(adapter: RecyclerView.Adapter<*>, startPositionProvider: StartPositionProvider = object : StartPositionProvider {
            override fun getStartPosition() = 0
        }): RecyclerView.AdapterDataObserver {
            return OffsetObserver(adapter, startPositionProvider)
        }
    }

    interface StartPositionProvider {

        /**
         * Called on every relayed notification, so the offset may change between calls.
         */
        fun getStartPosition(): Int

    }

    private val list = ArrayList<T>(initialCapacity)
    private val observers = ArrayList<RecyclerView.AdapterDataObserver>()

    fun getList(): ArrayList<T> {
        return list
    }

    fun registerObserver(observer: RecyclerView.AdapterDataObserver) {
        // Skipping duplicates (by equals) keeps one observer from being notified twice per change.
        if (!observers.contains(observer)) {
            observers.add(observer)
        }
    }

    fun addItem(position: Int, item: T) {
        // ArrayList.add throws for a position outside 0..size before any notification is sent.
        list.add(position, item)
        notifyInserted(position)
    }

    fun insertAll(position: Int, newItems: List<T>) {
        list.addAll(position, newItems)
        // An empty newItems still sends an insertion with a count of 0.
        notifyRangeInserted(position, newItems.size)
    }

    fun addAll(newItems: List<T>) {
        insertAll(list.size, newItems)
    }

    fun replaceAll(newItems: List<T>) {
        list.clear()
        list.addAll(newItems)
        notifyChanged()
    }

    fun removeFirstMatch(filter: (T) -> Boolean) {
        // When nothing matches, index is -1, so the list is left alone and nothing is notified.
        val index = ListUtils.indexOfFirst(list, filter)
        if (index >= 0) {
            list.removeAt(index)
            notifyRemoved(index)
        }
    }

    fun clear() {
        list.clear()
        notifyChanged()
    }

    fun size(): Int {
        return list.size
    }

    fun get(index: Int): T? {
        // A null result can mean either an out-of-range index or a stored null element.
        return if (index < 0 || index >= list.size) null else list[index]
    }

    fun containsMatch(filter: (T) -> Boolean): Boolean {
        return ListUtils.indexOfFirst(list, filter) >= 0
    }

    fun notifyChanged() {
        for (i in 0 until observers.size) {
            observers[i].onChanged()
        }
    }

    fun notifyInserted(position: Int) {
        for (i in 0 until observers.size) {
            observers[i].onItemRangeInserted(position, 1)
        }
    }

    fun notifyRangeInserted(position: Int, count: Int) {
        for (i in 0 until observers.size) {
            observers[i].onItemRangeInserted(position, count)
        }
    }

    fun notifyRemoved(position: Int) {
        for (i in 0 until observers.size) {
            observers[i].onItemRangeRemoved(position, 1)
        }
    }


    private class OffsetObserver(private val adapter: RecyclerView.Adapter<*>, private val startPositionProvider: StartPositionProvider) : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            adapter.notifyDataSetChanged()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            // With start position 2, a change at list position 3 is reported at adapter position
            // 5.
            adapter.notifyItemRangeChanged(startPositionProvider.getStartPosition() + positionStart, itemCount)
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            adapter.notifyItemRangeChanged(startPositionProvider.getStartPosition() + positionStart, itemCount, payload)
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            adapter.notifyItemRangeInserted(startPositionProvider.getStartPosition() + positionStart, itemCount)
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            adapter.notifyItemRangeRemoved(startPositionProvider.getStartPosition() + positionStart, itemCount)
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            // Moves are reported as a full data-set change instead of offsetting both positions.
            adapter.notifyDataSetChanged()
        }

    }

}
