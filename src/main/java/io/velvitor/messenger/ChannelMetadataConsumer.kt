/*
 * Merges one channel's metadata snapshot into that channel's state, then asks Firebase for
 * messages newer than my read time. From the answer it refreshes the channel's last message and
 * may post a chat notification. It then writes the last message's time into my metadata node as
 * received. The Channel comes from ChatMessageController, or is built here when the controller has
 * none. Later steps read channel.myMetadata and channel.lastMessage, so the merge must run before
 * the query.
 */
package io.velvitor.messenger

import android.content.Context
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import io.velvitor.messenger.entity.Channel
import io.velvitor.messenger.entity.ChannelMetadata
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.reactivex.functions.Consumer

class ChannelMetadataConsumer(private val channelKey: String,
                       private val myId: String,
                       private val messagesRef: DatabaseReference,
                       private val record: AddressBookRecord,
                       private val context: Context) : Consumer<DataSnapshot> {

    override fun accept(metadataSnapshot: DataSnapshot) {
        // A missing metadata node means there is nothing to merge or query, so the call returns at
        // once.
        if (null == metadataSnapshot.value) return
        // When the controller has no channel yet, a new Channel is built with my id as its own
        // metadata, so myMetadata.read can still be read below.
        val channel = ChatMessageController.getChannel(channelKey).value ?: Channel(ChannelMetadata(myId))
        // Each child key is a member's user id. A child that cannot be parsed becomes a default
        // ChannelMetadata, and a null key gives an empty userId.
        metadataSnapshot.children.map { snapshot -> (snapshot.getValue(ChannelMetadata::class.java) ?: ChannelMetadata()).apply { userId = snapshot.key ?: "" } }
                .toList()
                .forEach { metadata ->
                    if (metadata.userId == myId) {
                        channel.myMetadata = metadata
                    } else {
                        // Entries are keyed by user id, so a repeated id overwrites the earlier
                        // entry.
                        channel.otherPartMetadata[metadata.userId] = metadata
                    }
                }
        // startAt is inclusive: with read = 1000, messages with time 1000 and later are returned.
        messagesRef.orderByChild("time").startAt(channel.myMetadata.read.toDouble())
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    // Query failures are ignored, and no last message update or received write
                    // happens.
                    override fun onCancelled(databaseError: DatabaseError) {
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // When nothing is newer than my read time, the newest message overall is
                        // fetched instead, so the last message is still refreshed.
                        if (null == dataSnapshot.value) {
                            messagesRef.orderByChild("time").limitToLast(1)
                                    .addListenerForSingleValueEvent(object : ValueEventListener {
                                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                                            dataSnapshot.children.firstOrNull()?.let { snapshot ->
                                                ChatMessageController.updateLastMessage(snapshot, channelKey)
                                            }
                                        }

                                        override fun onCancelled(databaseError: DatabaseError) {
                                        }
                                    })
                        } else {
                            // Children come ordered by time, so the last child is the newest
                            // unread message.
                            dataSnapshot.children.lastOrNull()?.let { snapshot ->
                                ChatMessageController.updateLastMessage(snapshot, channelKey)
                                val currentChannelUserId = ChatContext.currentChannelUserId
                                snapshot.getValue(Message::class.java)?.apply {
                                    key = snapshot.key ?: ""
                                }?.let { message ->
                                    // No notification while this chat is the one currently open
                                    for (memberSnapshot in metadataSnapshot.children) {
                                        // Only the notification block is left here; the received
                                        // write below still runs.
                                        if (memberSnapshot.key == currentChannelUserId) return@let
                                    }
                                    // A missing last message counts as time 0. With read = 500 and
                                    // last time 800 a notification is due; with read = 0 and no
                                    // last message it is not.
                                    val notificationRequired = channel.myMetadata.read < (channel.lastMessage?.time ?: 0) &&
                                            message.user != myId && message.key !in ChatMessageController.messageKeys
                                    if (notificationRequired) {
                                        // Storing the key keeps later snapshots from notifying
                                        // again for the same message.
                                        ChatMessageController.messageKeys.add(message.key)
                                        val lastMsg = channel.lastMessage?.message ?: message.message
                                        val senderName = record.nick ?: ""
                                        // In a group the record's uid identifies the sender;
                                        // otherwise the message author does. A blank nick is
                                        // filled from the cached profile, or from the uid when
                                        // none is cached.
                                        val senderId = if (channel.isGroupChannel) {
                                            if (senderName.isBlank()) {
                                                record.nick = ChatMessageController.groupProfiles[record.uid]?.value?.nick ?: record.uid
                                            }
                                            record.uid
                                        } else {
                                            if (senderName.isBlank()) {
                                                record.nick = ChatMessageController.userProfiles[record.uid]?.value?.nick ?: record.uid
                                            }
                                            message.user
                                        }
                                        // The notification id is derived from the message time.
                                        NotificationHelper.sendChatNotify(context, senderId, record.nick ?: "", lastMsg, message.time.hashCode())
                                    }
                                }
                            }
                        }
                        val lastMessage = channel.lastMessage
                        // A time of 0 is treated as having no message, so nothing is written.
                        if (null != lastMessage && lastMessage.time != 0L) {
                            // The metadata node is a sibling of the messages node, and only my
                            // entry is changed.
                            messagesRef.parent?.child("metadata")?.child(myId)?.runTransaction(object : Transaction.Handler {
                                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                                    return try {
                                        // An uninitialised "account" app throws; the catch turns
                                        // that into an abort.
                                        val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("account")).uid
                                        if (auth != null) {
                                            mutableData.child("auth").value = auth
                                            mutableData.child("received").value = lastMessage.time
                                            Transaction.success(mutableData)
                                        } else Transaction.abort()
                                    } catch (e: Throwable) {
                                        Transaction.abort()
                                    }
                                }

                                override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                                    // Aborts and write errors are both shown to the user as a long
                                    // toast.
                                    if (!committed) {
                                        Toast.makeText(context, error?.message ?: "Transaction error", Toast.LENGTH_LONG).show()
                                    }
                                }
                            })
                        }
                    }
                })

    }
}
