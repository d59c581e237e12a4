/*
 * Orders the entries of the channel list's SortedList. It also tells the list when two entries are
 * the same chat and when a row must be redrawn.
 */
package io.velvitor.fragment.messenger.channels

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback

// The support chat first, then the contacts and channels by name
internal class ChannelSortCallback(userAdapter: ChannelsFragment.UserAdapter, adapter: RecyclerView.Adapter<*>)
    : SortedListAdapterCallback<ChannelsFragment.ChannelDataWrapper>(adapter) {

    override fun compare(o1: ChannelsFragment.ChannelDataWrapper, o2: ChannelsFragment.ChannelDataWrapper): Int {
        // False sorts before true, so the record with uid "support" comes first. The rest are
        // compared by lower-cased nick, and a null nick sorts before any name.
        return compareValuesBy(o1, o2, { it.addressBookRecord.uid != "support" }, { it.addressBookRecord.nick?.toLowerCase() })
    }

    override fun areItemsTheSame(item1: ChannelsFragment.ChannelDataWrapper, item2: ChannelsFragment.ChannelDataWrapper): Boolean {
        return item1.addressBookRecord.uid == item2.addressBookRecord.uid
    }

    override fun areContentsTheSame(oldItem: ChannelsFragment.ChannelDataWrapper, newItem: ChannelsFragment.ChannelDataWrapper): Boolean {
        // This is an identity check: any new wrapper object for the same uid counts as changed, so
        // its row is bound again.
        return oldItem === newItem
    }
}
