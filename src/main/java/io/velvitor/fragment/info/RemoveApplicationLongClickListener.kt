/*
 * A long press on an application row removes that application from the adapter. Returning true
 * consumes the event.
 */
package io.velvitor.fragment.info

import android.view.View

internal class RemoveApplicationLongClickListener(val adapter: VnnSettingsFragment.ApplicationsAdapter, val data: VnnSettingsFragment.Application) : View.OnLongClickListener {

    override fun onLongClick(view: View?): Boolean {
        adapter.remove(data)
        return true
    }

}
