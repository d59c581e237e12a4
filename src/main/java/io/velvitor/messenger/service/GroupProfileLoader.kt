/*
 * Keeps a cached group profile in step with its chat channel in Firebase. It runs as an Anko
 * background task and first looks up the address book record to find the chat. It then attaches a
 * listener to the channel's lastChangeTime. Whenever that time rises above the cached profile's,
 * the whole channel node is read once, copied into the profile, published through the controller's
 * LiveData and written to Room in the background. A record without a chatUid drops the profile
 * from the controller's group profile cache instead.
 */
package io.velvitor.messenger.service

import androidx.lifecycle.MutableLiveData

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

import io.velvitor.messenger.BitmapUtil
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.entity.GroupChannelMetadata
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.GroupProfile

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.doAsync

class GroupProfileLoader(private val service: UserMessagesService, private val profileUid:String) : (AnkoAsyncContext<UserMessagesService>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<UserMessagesService>) {
        val dao = DatabaseHolder.database.addressBookRecordDao
        val record = dao.read(profileUid)
        val chatUid = record?.chatUid
        if (chatUid != null) {
            val reference = service.firebase!!.child("chats").child(chatUid).child("channel")
            // The listener is added rather than single-shot, so it fires now and again on every
            // later change of the timestamp for as long as it stays attached.
            reference.child("lastChangeTime").addValueEventListener(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val channelChangeTime = dataSnapshot.getValue(Long::class.java)
                    val data = ChatMessageController.getGroupProfile(profileUid, null)
                    // When nothing is cached, a fresh GroupProfile for this uid is used, so the
                    // check below compares against its initial lastChangeTime.
                    val profile = data.value ?: GroupProfile(profileUid)
                    // Reload the channel metadata only when it is newer than the cached profile
                    if (channelChangeTime != null && profile.lastChangeTime< channelChangeTime) {
                        // For example, a cached time of 100 and a channel time of 150 reads the
                        // channel once, while 100 against 100 or a null channel time skips the
                        // read.
                        reference.addListenerForSingleValueEvent(object:ValueEventListener {
                            override fun onCancelled(databaseError: DatabaseError) {

                            }

                            override fun onDataChange(dataSnapshot: DataSnapshot) {
                                val metadata = dataSnapshot.getValue(GroupChannelMetadata::class.java)
                                if (metadata != null) {
                                    profile.lastChangeTime = metadata.lastChangeTime
                                    profile.ownerUid = metadata.auth
                                    profile.nick = metadata.nick
                                    profile.avatar = BitmapUtil.stringToByteArray(metadata.avatar)
                                    profile.bitmap = BitmapUtil.bitmapDrawableFromByteArray(service, profile.avatar)
                                }
                                // The profile is published even when the node does not map to
                                // metadata, and it then keeps its old fields.
                                data.value = profile
                                doAsync { DatabaseHolder.database.groupProfileDao.insert(profile)}
                            }
                        })

                    }
                }
            })
        } else {
            ChatMessageController.groupProfiles.remove(profileUid)
        }

    }
}
