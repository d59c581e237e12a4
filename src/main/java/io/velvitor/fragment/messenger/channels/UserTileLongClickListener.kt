/*
 * A long press on a contact's tile opens the same edit and delete bottom sheet as group tiles,
 * through showBottomSheet.
 */
package io.velvitor.fragment.messenger.channels

import android.view.View

internal class UserTileLongClickListener(private val holder: ChannelsFragment.ViewHolderUser,
                                                                     private val data: ChannelsFragment.ChannelDataWrapper) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        showBottomSheet(v, data.addressBookRecord)
        return true
    }
}
