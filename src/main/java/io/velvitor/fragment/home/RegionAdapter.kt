/*
 * Shows a list of regions as clickable text rows and reports which one was tapped. updateDataList
 * replaces the backing list and redraws every row. Each ViewHolder fills its row from
 * RegionId.toString, and on a tap reads the item at its current adapter position. It passes that
 * item's raw regionId string to listener, so listener must be assigned before the first tap.
 */
package io.velvitor.fragment.home

import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.velvitor.R

/**
 * Adapter for list view
 */
class RegionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Reading this lateinit property before it is assigned throws, so the owner has to set it
     * before any row can be clicked.
     */
    lateinit var listener: OnRegionClickListener

    private val data = ArrayList<RegionId>()

    /**
     * Copies the items into the adapter's own list rather than keeping the caller's list. It then
     * refreshes all rows, because no per-item change is computed.
     */
    fun updateDataList(items: List<RegionId>) {
        data.clear()
        data.addAll(items)
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {

        private val region: TextView = view.findViewById(R.id.textview_region)

        fun bind(regionId: RegionId) {
            region.text = regionId.toString()
            region.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // adapterPosition is NO_POSITION while the holder is detached or an update is pending;
            // indexing data with it would fail.
            val position = adapterPosition
            if (position != RecyclerView.NO_POSITION) {
                // Sends the untranslated key rather than the displayed label.
                listener.onRegionClicked(data[position].regionId)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val view = layoutInflater.inflate(R.layout.region_item, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates this inner ViewHolder.
        val regionId = data[position]
        (holder as ViewHolder).bind(regionId)
    }

    override fun getItemCount() = data.size

    interface OnRegionClickListener {
        fun onRegionClicked(selectedRegion: String)
    }
}
