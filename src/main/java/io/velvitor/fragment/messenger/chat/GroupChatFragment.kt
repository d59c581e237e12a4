/*
 * Extends the user chat screen with a group menu entry that opens a contact invite dialog, and
 * with an activity title that follows the group's profile. Choosing a contact in that dialog calls
 * back into onContactDialogPositiveClick, which sends a public key request through
 * messengerService. On each resume the channel becomes the current chat, its notifications are
 * cleared and the title observer is registered again.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.Observer
import android.os.RemoteException
import androidx.fragment.app.DialogFragment
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import io.velvitor.R
import io.velvitor.fragment.messenger.dialog.ContactDialog
import io.velvitor.fragment.messenger.dialog.InviteContactDialog
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.persistence.room.entity.GroupProfile

class GroupChatFragment : UserChatFragment(), ContactDialog.NoticeDialogListener {


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.group_chat_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items the parent fragment handles are consumed there first, so only unhandled items
        // reach the invite entry.
        if (super.onOptionsItemSelected(item)) {
            return true
        }
        return when (item.itemId) {
            R.id.send_invitation -> {
                InviteContactDialog().show(childFragmentManager, "MultiUserChatFragment")
                true
            }
            else -> false
        }
    }

    @Throws(RemoteException::class)
    override fun onContactDialogPositiveClick(dialog: DialogFragment, recordInfo: RecordInfo) {
        // Nothing is sent while addressBookRecord is null; the request pairs the chosen contact's
        // uid with that record's uid.
        addressBookRecord?.let {
            messengerService.sendPublicKeyRequest(recordInfo.uid, it.uid)
        }

    }

    override fun onResume() {
        super.onResume()
        // Nothing here runs while the fragment is detached or channelId is null.
        activity?.let { activity ->
            channelId?.let { channelId ->
                ChatContext.currentChannelUserId = channelId
                NotificationHelper.clearAllChannelNotify(activity, channelId)

                // One title observer at a time: the one of the last resume
                ChatMessageController.getGroupProfile(channelId).removeObservers(this)
                ChatMessageController.getGroupProfile(channelId).observe(this, object : Observer<GroupProfile?> {
                    override fun onChanged(groupProfile: GroupProfile?) {
                        getActivity()?.setTitle(groupProfile?.nick)
                    }
                })


            }
        }
    }
}
