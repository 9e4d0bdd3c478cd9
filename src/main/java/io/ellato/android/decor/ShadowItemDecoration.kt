/*
 * Draws a shadow drawable behind chosen RecyclerView items, while the superclass handles spacing.
 * onDraw runs before the children are drawn, so each shadow lies under its item and extends past
 * it by a fixed padding on every side.
 */
package io.ellato.android.decor

import android.content.Context
import android.graphics.Canvas
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import com.solranix.core.DisplayUtils
import com.solranix.lists.decoration.GridSpacingDecoration
import io.ellato.android.R

class ShadowItemDecoration(context: Context,
                           spacing: Int,
                           edgeSpacing: Int,
                           needsSpacing: (Int) -> Boolean,
                           private val needsDrawing: (Int) -> Boolean)
    : GridSpacingDecoration(spacing, edgeSpacing, needsSpacing) {

    private val shadow = ContextCompat.getDrawable(context, R.drawable.bg_shadow)!!
    private val padding: Int = DisplayUtils.dpToPx(20)

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State?) {
        for (i in 0..parent.childCount - 1) {
            val v = parent.getChildAt(i)
            val params = v.layoutParams as RecyclerView.LayoutParams
            val position = params.viewAdapterPosition
            // Views with no adapter position report a negative value and are skipped.
            if (position >= 0 && needsDrawing(position)) {
                // One drawable is reused for every item, so its bounds are reset before each draw.
                // With a padding of 60px, a child spanning 100 to 300 horizontally gets a shadow
                // from 40 to 360.
                shadow.setBounds(v.left - padding,
                        v.top - padding,
                        v.right + padding,
                        v.bottom + padding)
                shadow.draw(c)
            }
        }
    }
}
