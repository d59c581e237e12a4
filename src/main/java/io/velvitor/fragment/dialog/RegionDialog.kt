/*
 * A dialog that lists a fixed set of regions in a RecyclerView and reports the tapped region to
 * its parent fragment. The adapter calls back into this class, which forwards the id to the
 * parent's OnRegionClickListener and closes itself.
 */
package io.velvitor.fragment.dialog

import android.content.Context
import android.os.Bundle
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import io.velvitor.R
import io.velvitor.fragment.home.RegionAdapter
import io.velvitor.fragment.home.RegionId

class RegionDialog : BaseMFDialog(), RegionAdapter.OnRegionClickListener {
    /**
     * Set only in onAttach when the parent fragment implements OnRegionClickListener. The dialog
     * must be shown as a child of such a fragment, otherwise onRegionClicked throws on the
     * uninitialized property.
     */
    private lateinit var listener: OnRegionClickListener
    private val adapter : RegionAdapter = RegionAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mfc_region_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Shrinks the dialog window to its content instead of the style's default size.
        dialog?.window?.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The list is rebuilt on every view creation in the order given. If the context is null,
        // the adapter receives an empty list.
        val list = arrayListOf<RegionId>()
        context?.let {
            list.add(RegionId("DEU", it))
            list.add(RegionId("LTU", it))
            list.add(RegionId("FRA", it))
            list.add(RegionId("NLD", it))
            list.add(RegionId("CZE", it))
            list.add(RegionId("UKR", it))
            list.add(RegionId("GBR", it))
            list.add(RegionId("FIN", it))
            list.add(RegionId("ISR", it))
            list.add(RegionId("USA", it))
            list.add(RegionId("RUS", it))
            list.add(RegionId("SGP", it))
        }

        adapter.updateDataList(list)
        adapter.listener = this
        val recyclerRegions = view.findViewById<RecyclerView>(R.id.recycler_regions)
        recyclerRegions.adapter = adapter
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        (parentFragment as? OnRegionClickListener)?.let {
            listener = it
        }
    }

    /**
     * The parent is notified before dismissal, while this dialog is still attached.
     */
    override fun onRegionClicked(selectedRegion: String) {
        listener.onRegionClicked(selectedRegion)
        dismiss()
    }

    /**
     * Implemented by the parent fragment that hosts this dialog.
     */
    interface OnRegionClickListener {
        fun onRegionClicked(selectedRegionId: String)
    }
}
