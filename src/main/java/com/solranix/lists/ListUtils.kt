/*
 * Stateless helpers: an index search over a list, reflective View creation from a class name, and
 * RecyclerView visible-position lookups.
 */
package com.solranix.lists

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

object ListUtils {

    /**
     * Returns the earliest matching index, or -1 for an empty list or no match.
     */
    fun <T> indexOfFirst(list: List<T>, filter: (T)->Boolean): Int {
        for (i in 0 until list.size) {
            if (filter(list[i])) {
                return i
            }
        }
        return -1
    }

    // Instantiates a view through its (Context) constructor
    fun <T: View> createView(context: Context, className: String): T {
        // Needs a (Context) constructor; a missing class or constructor throws, and the cast to T
        // is unchecked.
        val constructor = Class.forName(className).getDeclaredConstructor(Context::class.java)
        constructor.isAccessible = true
        return constructor.newInstance(context) as T
    }

    /**
     * A layout manager that is not linear, or none at all, gives NO_POSITION.
     */
    fun findLastVisiblePosition(recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            return layoutManager.findLastVisibleItemPosition()
        }
        return RecyclerView.NO_POSITION
    }

    fun findFirstVisiblePosition(recyclerView: RecyclerView): Int {
        val layoutManager = recyclerView.layoutManager
        if (layoutManager is LinearLayoutManager) {
            return layoutManager.findFirstVisibleItemPosition()
        }
        return RecyclerView.NO_POSITION
    }

}
