/*
 * Sets a row's unread badge from a map of counts keyed by chat uid. A null map or a missing uid
 * gives zero, and the list then redraws.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import io.velvitor.persistence.room.entity.AddressBookRecord

// The count of unread messages that the notifications of this chat counted
internal class MessageCountObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                                         private val channel: ChannelsFragment.ChannelDataWrapper,
                                                                         private val chat: AddressBookRecord) : Observer<Map<String, Int>?> {

    override fun onChanged(counts: Map<String, Int>?) {
        // Each observer reads only its own chat's entry of the map.
        channel.messagesCount = counts?.get(chat.uid) ?: 0
        adapter.notifyDataSetChanged()
    }
}
