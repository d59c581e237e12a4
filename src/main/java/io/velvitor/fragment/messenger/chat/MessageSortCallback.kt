/*
 * SortedList callback that orders message holders by ascending message time and uses equality for
 * both identity and content checks.
 */
package io.velvitor.fragment.messenger.chat

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SortedListAdapterCallback

class MessageSortCallback(messageAdapter: ChatFragment.MessageAdapter, adapter: RecyclerView.Adapter<*>) : SortedListAdapterCallback<ViewHolderMessage>(adapter) {
    override fun areItemsTheSame(item1: ViewHolderMessage, item2: ViewHolderMessage): Boolean {
        return item1 == item2
    }

    // Messages are sorted by their time
    override fun compare(o1: ViewHolderMessage, o2: ViewHolderMessage): Int {
        // Returns -1, 0 or 1, for example times 5 and 9 give -1 and equal times give 0.
        return when {
            o1.message.time < o2.message.time -> -1
            o1.message.time == o2.message.time -> 0
            else -> 1
        }
    }

    /**
     * Same test as areItemsTheSame, so unequal holders count as distinct items.
     */
    override fun areContentsTheSame(oldItem: ViewHolderMessage, newItem: ViewHolderMessage): Boolean {
        return oldItem == newItem
    }

}
