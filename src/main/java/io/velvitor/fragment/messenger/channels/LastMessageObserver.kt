/*
 * Fills a contact or channel row from the observed Channel. It sets the last message's text and
 * formatted date, a tick state, and whether every other member has deleted the chat, then redraws
 * the list.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import io.velvitor.messenger.entity.Channel
import io.velvitor.persistence.room.entity.AddressBookRecord
import java.util.Date

// The last message of the chat, its ticks (received or read by the other part) and whether the other part deleted it
internal class LastMessageObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                                     private val channel: ChannelsFragment.ChannelDataWrapper,
                                                                     private val record: AddressBookRecord) : Observer<Channel?> {

    override fun onChanged(value: Channel?) {
        val last = value?.lastMessage
        val others = value?.otherPartMetadata?.values.orEmpty()
        channel.lastMessage = last?.message ?: ""
        // With no channel or no last message, both the text and the date become empty strings.
        channel.lastMessageDate = if (last != null) ChannelsFragment.dateFormat.format(Date(last.time)) else ""
        channel.tickStatus = when {
            // Ticks show only for messages this user sent. Example with last.time = 100: another
            // member with read = 120 gives READ; read = 90 and received = 100 gives RECEIVED; both
            // below 100 gives GONE.
            last == null || last.user != value.myMetadata.userId -> ChannelsFragment.ChannelDataWrapper.TickStatus.GONE
            others.any { it.read >= last.time } -> ChannelsFragment.ChannelDataWrapper.TickStatus.READ
            others.any { it.received >= last.time } -> ChannelsFragment.ChannelDataWrapper.TickStatus.RECEIVED
            else -> ChannelsFragment.ChannelDataWrapper.TickStatus.GONE
        }
        // This applies only to contacts, not channels. The isNotEmpty guard is needed because all
        // on an empty collection is true.
        channel.channelDelete = !record.isChannel && others.isNotEmpty() && others.all { it.deleted }
        adapter.notifyDataSetChanged()
    }
}
