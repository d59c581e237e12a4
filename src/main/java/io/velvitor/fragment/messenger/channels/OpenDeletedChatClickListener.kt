/*
 * The confirm button of the deleted-chat dialog. Its partner, CancelOpenDeletedChatClickListener,
 * only cancels.
 */
package io.velvitor.fragment.messenger.channels

import android.content.DialogInterface
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.persistence.room.entity.AddressBookRecord

// Opens the chat that the other part has deleted
internal class OpenDeletedChatClickListener(private val holder: ChannelsFragment.ViewHolderUser,
                                                                          private val user: AddressBookRecord) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        // The dialog is cancelled first, then OPEN_CHAT is posted with the contact's uid.
        di.cancel()
        NotificationState.putState(NotificationState.State.OPEN_CHAT, user.uid)
    }
}
