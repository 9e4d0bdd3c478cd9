/*
 * Wraps another RecyclerView adapter and can show one extra row above and one below its items,
 * each drawn as a loading or failure view. Header and footer states are plain ints, and any
 * non-zero state makes the row present. Outer positions are mapped to wrapped positions through
 * headerOffset. A data observer registered at construction shifts the wrapped adapter's
 * notifications the other way, so extras should change only through setHeader and setFooter.
 */
package com.solranix.lists

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.solranix.lists.view.RetryFrameLayout

class LoadStateAdapter(private val wrappedAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>,
                       private val errorViewClassName: String,
                       private val loadingViewClassName: String,
                       private val retryAction: () -> Unit
        ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Checked before delegating in onCreateViewHolder, so a wrapped view type equal to either
         * value would be built as a state view.
         */
        const val TYPE_LOADING = Int.MAX_VALUE - 50
        const val TYPE_FAILURE = Int.MAX_VALUE - 51

        /**
         * EXTRA_NONE hides the row, EXTRA_DETERMINATE_FOOTER shows the loading view for header or
         * footer, and any other non-zero value shows the failure view.
         */
        const val EXTRA_NONE = 0
        const val EXTRA_DETERMINATE_FOOTER = 1
    }

    private var header: Int = 0
    private var footer: Int = 0
    

    init {
        // The lambda reads headerOffset at each notification, so shifts follow the current header
        // state rather than the state at construction.
        wrappedAdapter.registerAdapterDataObserver(createDataObserver { headerOffset })
    }

    val wrappedItemCount: Int
        get() = wrappedAdapter.itemCount

    /**
     * Added to an outer position to get the wrapped one: with a header, outer 3 maps to wrapped 2,
     * and without one the positions match.
     */
    val headerOffset: Int
        get() = if (hasHeader()) -1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_FAILURE -> return StateViewHolder(parent.context, parent, errorViewClassName)
            TYPE_LOADING -> return StateViewHolder(parent.context, parent, loadingViewClassName)
        }
        return wrappedAdapter.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, realPosition: Int) {
        if (isExtraPosition(realPosition))
            return

        wrappedAdapter.onBindViewHolder(holder, headerOffset + realPosition)
    }

    override fun getItemCount(): Int {
        // Each visible extra adds one row, so 5 wrapped items with both header and footer give 7.
        return wrappedItemCount + (if (hasHeader()) 1 else 0) + if (hasFooter())
            1
        else
            0
    }

    override fun getItemViewType(position: Int): Int {
        if (isHeaderPosition(position)) {
            return if (header == EXTRA_DETERMINATE_FOOTER) TYPE_LOADING else TYPE_FAILURE
        }
        if (isFooterPosition(position)) {
            return if (footer == EXTRA_DETERMINATE_FOOTER) TYPE_LOADING else TYPE_FAILURE
        }
        return wrappedAdapter.getItemViewType(headerOffset + position)
    }

    override fun getItemId(position: Int): Long {
        if (isExtraPosition(position))
            return RecyclerView.NO_ID
        return wrappedAdapter.getItemId(headerOffset + position)
    }

    fun setHeader(newHeader: Int) {
        if (header != newHeader) {
            val hadHeader = hasHeader()
            header = newHeader

            // The header always sits at outer 0, so hiding it removes 0. A state change on a shown
            // header is a change notification, and showing one that was hidden is an insert at 0.
            if (newHeader == EXTRA_NONE) {
                notifyItemRemoved(0)

            } else if (hadHeader) {
                notifyItemChanged(headerPosition)

            } else {
                notifyItemInserted(headerPosition)

            }
        }
    }

    private fun isHeaderPosition(position: Int): Boolean {
        return hasHeader() && position == headerPosition
    }

    private fun hasHeader(): Boolean = header != EXTRA_NONE

    private val headerPosition: Int
        get() = if (hasHeader()) 0 else -1

    fun setFooter(newFooter: Int) {
        if (footer != newFooter) {
            val hadFooter = hasFooter()
            footer = newFooter

            if (newFooter == EXTRA_NONE) {
                // wrappedItemCount - headerOffset is the footer slot: with a header and 5 wrapped
                // items it is 6, and without a header it is 5.
                notifyItemRemoved(wrappedItemCount - headerOffset)

            } else if (hadFooter) {
                notifyItemChanged(wrappedItemCount - headerOffset)

            } else {
                notifyItemInserted(wrappedItemCount - headerOffset)

            }
        }
    }

    private fun isFooterPosition(position: Int): Boolean {
        return hasFooter() && position == footerPosition
    }

    private fun hasFooter(): Boolean = footer != EXTRA_NONE

    private val footerPosition: Int
        get() = if (hasFooter()) itemCount - 1 else -1

    private fun isExtraPosition(realPosition: Int): Boolean {
        return isHeaderPosition(realPosition) || isFooterPosition(realPosition)
    }

    override fun setHasStableIds(hasStableIds: Boolean) {
        super.setHasStableIds(hasStableIds)
        wrappedAdapter.setHasStableIds(hasStableIds)
    }

    /**
     * Lifecycle callbacks go straight to the wrapped adapter, including for state-view holders it
     * did not create.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        wrappedAdapter.onViewRecycled(holder)
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        wrappedAdapter.onViewAttachedToWindow(holder)
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        wrappedAdapter.onViewDetachedFromWindow(holder)
    }

    override fun onAttachedToRecyclerView(recycler: RecyclerView) {
        wrappedAdapter.onAttachedToRecyclerView(recycler)
    }

    override fun onDetachedFromRecyclerView(recycler: RecyclerView) {
        wrappedAdapter.onDetachedFromRecyclerView(recycler)
    }

    private fun createDataObserver(offset: () -> Int): RecyclerView.AdapterDataObserver {
        return object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                notifyDataSetChanged()
            }

            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
                // offset() is -1 while a header is shown, so wrapped position 0 is reported as
                // outer position 1.
                notifyItemRangeChanged(positionStart - offset(), itemCount)
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                notifyItemRangeInserted(positionStart - offset(), itemCount)
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                notifyItemRangeRemoved(positionStart - offset(), itemCount)
            }

            /**
             * Moves are reported as a full reset rather than mapped.
             */
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                notifyDataSetChanged()
            }

        }
    }

    /**
     * Builds the view reflectively from the configured class name and stretches it to the list
     * width with wrapped height. When the view is a RetryFrameLayout, it is handed retryAction.
     */
    private inner class StateViewHolder(context: Context,
                                        parent: ViewGroup,
                                        className: String)
                : RecyclerView.ViewHolder(ListUtils.createView(context, className)) {

        init {
            itemView.layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            )

            if (itemView is RetryFrameLayout) {
                (itemView as RetryFrameLayout).retryAction = retryAction
            }
        }

    }


}
