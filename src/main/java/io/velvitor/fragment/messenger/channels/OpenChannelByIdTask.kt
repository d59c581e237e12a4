/*
 * Background task that looks up an address book record by channel id and, if it finds one, stores
 * that record's uid as the chat to open in the messenger state.
 */
package io.velvitor.fragment.messenger.channels

import io.velvitor.messenger.shared.NotificationState
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.AnkoAsyncContext

internal class OpenChannelByIdTask(private val channelId: String,
                                                             private val fragment: ChannelsFragment)
    : (AnkoAsyncContext<ChannelsFragment>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<ChannelsFragment>) {
        val record = DatabaseHolder.getDatabase().getAddressBookRecordDao().read(channelId)
        // An unknown id leaves the messenger state unchanged.
        if (record != null) {
            fragment.messengerState.putState(NotificationState.State.OPEN_CHAT, record.uid)
        }
    }

}
