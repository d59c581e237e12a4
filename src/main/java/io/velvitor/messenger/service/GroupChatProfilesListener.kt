/*
 * Turns a chat's member snapshot into GroupChatUserProfile objects for a remote callback. Keys and
 * deleted flags are read from the snapshot right away. A doAsync block then checks each uid
 * against the address book and hands the list to broadcast from onComplete. A cancelled read sends
 * the error message through the same broadcast.
 */
package io.velvitor.messenger.service

import android.os.RemoteCallbackList
import android.os.RemoteException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.velvitor.messenger.IGroupChatProfilesCallBack
import io.velvitor.messenger.entity.ChannelMetadata
import io.velvitor.messenger.entity.GroupChatUserProfile
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

// The members of a group chat (the users of its metadata), marked when in the address book, when this user,
// and when they deleted the chat
internal class GroupChatProfilesListener(
    private val service: UserMessagesService,
    private val callbacks: RemoteCallbackList<IGroupChatProfilesCallBack>
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // Children without a key are skipped. A child whose value does not map to ChannelMetadata
        // counts as not deleted.
        val members = dataSnapshot.children.mapNotNull { member ->
            member.key?.let { it to (member.getValue(ChannelMetadata::class.java)?.deleted ?: false) }
        }
        service.doAsync {
            val dao = DatabaseHolder.database.addressBookRecordDao
            val profiles = members.map { (uid, deleted) ->
                GroupChatUserProfile(uid, dao.read(uid) != null, uid == service.walletId, deleted)
            }
            onComplete { broadcast { it.returnResult(profiles) } }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {
        broadcast { it.returnError(databaseError.message) }
    }

    /**
     * Calls only the callback at index 0. finishBroadcast sits in finally because each
     * beginBroadcast must be closed, even when the remote call throws.
     */
    private fun broadcast(call: (IGroupChatProfilesCallBack) -> Unit) {
        try {
            callbacks.beginBroadcast()
            call(callbacks.getBroadcastItem(0))
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            callbacks.finishBroadcast()
        }
    }
}
