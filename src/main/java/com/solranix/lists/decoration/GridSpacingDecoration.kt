/*
 * Sets item offsets for a grid: edgeSpacing on the outer side of first and last columns, half of
 * spacing on inner sides, spacing above each spaced item, and spacing below items in the last row.
 * Items rejected by needsSpacing, and views with no adapter position, get zero offsets. Columns
 * and rows come from the GridLayoutManager's span size lookup, so items that span several columns
 * are placed by span index plus span size. The layout manager casts throw if the RecyclerView uses
 * any other layout manager.
 */
package com.solranix.lists.decoration

import android.graphics.Rect
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View

open class GridSpacingDecoration(private val spacing: Int, private val edgeSpacing: Int, private val needsSpacing: (Int) -> Boolean) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State?) {
        val position = parent.getChildAdapterPosition(view)
        // getChildAdapterPosition returns a negative value while the view has no adapter position.
        if (position >= 0 && needsSpacing(position)) {
            val firstColumn = isFirstColumn(parent, position)
            val lastColumn = isLastColumn(parent, position)
            if (firstColumn) {
                outRect.left = edgeSpacing
            } else {
                // Neighbouring cells each add spacing / 2 to form a full gap: spacing 10 gives 5 +
                // 5. With odd spacing, integer division drops one pixel.
                outRect.left = spacing / 2
            }
            if (lastColumn) {
                outRect.right = edgeSpacing
            } else {
                outRect.right = spacing / 2
            }

            outRect.top = spacing
            val adapter = parent.adapter
            val lastRow = isLastRow(parent, position, adapter.itemCount)
            if (lastRow) {
                outRect.bottom = spacing
            }
        } else {
            Log.d("tmp", position.toString())
            outRect.set(0, 0, 0, 0)
        }
    }

    private fun isFirstColumn(parent: RecyclerView, pos: Int): Boolean {
        val spanIndex = getSpanIndex(parent, pos)
        return spanIndex == 0
    }

    private fun isLastColumn(parent: RecyclerView, pos: Int): Boolean {
        // In a 3-span grid, an item at span index 1 with span size 2 ends at 3, so it counts as
        // last column.
        return getSpanIndex(parent, pos) + getSpanSize(parent, pos) == getSpanCount(parent)
    }

    // Walks back from the last item to the start of the last row (span index 0)
    private fun isLastRow(parent: RecyclerView, pos: Int, itemCount: Int): Boolean {
        // Stays 0 when the list is empty or no item has span index 0, so then every position
        // counts as last row.
        var lastRowIndex = 0
        var i = itemCount - 1
        while (i >= 0) {
            if (getSpanIndex(parent, i) == 0) {
                lastRowIndex = i
                break
            }
            i--
        }
        // With 7 single-span items in 3 spans, the span indexes are 0,1,2,0,1,2,0, so the last row
        // starts at 6 and only position 6 gets a bottom offset.
        return pos >= lastRowIndex
    }

    private fun getSpanCount(parent: RecyclerView): Int {
        val layoutManager = parent.layoutManager as GridLayoutManager
        return layoutManager.spanCount
    }

    private fun getSpanIndex(parent: RecyclerView, pos: Int): Int {
        val layoutManager = parent.layoutManager as GridLayoutManager
        return layoutManager.spanSizeLookup.getSpanIndex(pos, getSpanCount(parent))
    }

    private fun getSpanSize(parent: RecyclerView, pos: Int): Int {
        val layoutManager = parent.layoutManager as GridLayoutManager
        return layoutManager.spanSizeLookup.getSpanSize(pos)
    }

}
