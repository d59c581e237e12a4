/*
 * Confirms removal of one application: it closes the dialog, drops the item from the list adapter
 * and then reports the removal to the adapter's listener through onRemove.
 */
package io.velvitor.fragment.info

import android.content.DialogInterface

internal class RemoveApplicationClickListener(val adapter: VnnSettingsFragment.ApplicationsListAdapter, val application: VnnSettingsFragment.Application) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface!!.cancel()
        adapter.removeItem(application)
        adapter.listener.onRemove(application)
    }

}
