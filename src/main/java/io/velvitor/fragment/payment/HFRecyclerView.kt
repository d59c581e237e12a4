/*
 * Maps adapter positions onto a list of items, with an optional extra row at each end. Subclasses
 * supply the three kinds of view holder and do the binding; getItem turns a position back into an
 * item.
 */
package io.velvitor.fragment.payment

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * An adapter that shows its items between an optional header and an optional footer.
 */
abstract class HFRecyclerView<T>(private val withHeader: Boolean, private val withFooter: Boolean) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var data: List<T> = emptyList()

    abstract fun getItemView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

    abstract fun getHeaderView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

    abstract fun getFooterView(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder

    /**
     * Subtracts one when there is a header. Example: with a header, position 1 is data[0]. Header
     * and footer positions fall outside the list and throw.
     */
    fun getItem(position: Int): T = data[if (withHeader) position - 1 else position]

    fun setData(data: List<T>) {
        // Replaces the whole list and redraws every row, without per-item animations.
        this.data = data
        notifyDataSetChanged()
    }

    /**
     * Example: 3 items with both a header and a footer give 5 rows.
     */
    override fun getItemCount(): Int = data.size + (if (withHeader) 1 else 0) + (if (withFooter) 1 else 0)

    override fun getItemViewType(position: Int): Int = when {
        // The header is checked first. With no items and both flags set, position 0 is the header
        // and position 1 the footer.
        withHeader && position == 0 -> TYPE_HEADER
        withFooter && position == itemCount - 1 -> TYPE_FOOTER
        else -> TYPE_ITEM
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> getHeaderView(inflater, parent)
            TYPE_FOOTER -> getFooterView(inflater, parent)
            else -> getItemView(inflater, parent)
        }
    }

    companion object {
        private const val TYPE_ITEM = 0
        private const val TYPE_HEADER = 1
        private const val TYPE_FOOTER = 2
    }
}
