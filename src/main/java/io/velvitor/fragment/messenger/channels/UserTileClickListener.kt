/*
 * A tap on a contact's tile hands its address book record to the holder's onItemClick. Group and
 * support tiles post OPEN_CHAT directly instead.
 */
package io.velvitor.fragment.messenger.channels

import android.view.View

internal class UserTileClickListener(private val holder: ChannelsFragment.ViewHolderUser,
                                                                     private val data: ChannelsFragment.ChannelDataWrapper) : View.OnClickListener {

    override fun onClick(v: View?) {
        holder.onItemClick(data.addressBookRecord)
    }
}
