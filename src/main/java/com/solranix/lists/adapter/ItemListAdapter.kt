/*
 * Backs a RecyclerView adapter with an ObservableList, so each change made through the adapter's
 * methods reaches the RecyclerView as a matching insert, remove or full-change notification.
 * Subclasses still supply view holder creation and binding. Reads and lookups are forwarded to the
 * wrapped list.
 */
package com.solranix.lists.adapter

import android.support.v7.widget.RecyclerView
import com.solranix.lists.observable.ObservableList

abstract class ItemListAdapter<T, VH: RecyclerView.ViewHolder> : RecyclerView.Adapter<VH>() {

    private val items: ObservableList<T> = ObservableList()
    /**
     * Exposes the backing list itself, so changes made directly through it skip the observer and
     * the RecyclerView is not notified.
     */
    val list: ArrayList<T>
        get() = items.getList()

    init {
        // Uses the default zero start offset, so list positions map one-to-one onto adapter
        // positions.
        items.registerObserver(ObservableList.createOffsetObserver(this))
    }

    override fun getItemCount(): Int {
        return items.size()
    }

    open fun insertItem(position: Int, item: T) {
        items.addItem(position, item)
    }

    open fun addItems(newItems: List<T>) {
        items.addAll(newItems)
    }

    open fun replaceItems(newItems: List<T>) {
        items.replaceAll(newItems)
    }

    open fun removeFirstMatch(filter: (T) -> Boolean) {
        items.removeFirstMatch(filter)
    }

    open fun clear() {
        items.clear()
    }

    open fun size(): Int {
        return items.size()
    }

    /**
     * Returns null rather than throwing when the position is outside 0 until size.
     */
    open fun getItem(position: Int): T? {
        return items.get(position)
    }

    open fun containsMatch(filter: (T) -> Boolean): Boolean {
        return items.containsMatch(filter)
    }

}
