/*
 * Turns child events from a channel's messages node into local state. An added message is decoded,
 * decrypted when the channel has a secret key, and published on the main thread. When a current
 * channel user is set, the message is also written to Room and the user's read time is advanced by
 * a transaction. A changed message is decrypted and stored in the background. If the current user
 * wrote it, its post time is recorded remotely and in the cached metadata.
 */
package io.velvitor.messenger

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import io.ashdavies.rx.rxfirebase.ChildEvent
import io.velvitor.messenger.entity.Message
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.StoredMessage
import io.reactivex.functions.Consumer
import org.jetbrains.anko.doAsync

internal class ChannelMessageEventConsumer(
    private val owner: Any,
    private val context: Context,
    private val channel: String
) : Consumer<ChildEvent> {
  override fun accept(childEvent: ChildEvent) {

    // A snapshot without a key is dropped before any parsing.
    val messageKey = childEvent.snapshot().key ?: return
    // For a snapshot at A/messages/k, messagesRef is A/messages and metadataRef becomes
    // A/metadata/myId; a missing parent leaves metadataRef null, which skips both transactions.
    val messagesRef = childEvent.snapshot().ref.parent
    // own metadata node, sibling of the messages node
    val metadataRef = messagesRef?.parent?.child("metadata")?.child(ChatMessageController.myId)

    when (childEvent.type()) {

      ChildEvent.Type.CHILD_ADDED -> {

        // Decryption runs on the calling thread here; without a key the stored text is kept, and a
        // snapshot that deserializes to null ends handling.
        val message = childEvent.snapshot().getValue(Message::class.java)?.apply {
          key = messageKey
          chatUid = channel
          ChatMessageController.getChannel(channel).value?.secretKeySpec?.let {
            this.message = ChatMessageController.decryptMessage(this, it)
          }
        } ?: return

        Handler(Looper.getMainLooper()).post {
          // The value is replaced by a one-element list holding only this message, not appended to
          // earlier ones.
          ChatMessageController.getChannelMessages(channel).value = mutableListOf(message)

          if (ChatContext.currentChannelUserId != null) {
            // The Room insert runs off the main thread, which Room requires by default.
            ChatMessageController.doAsync {
              DatabaseHolder.database.messageDao.insert(StoredMessage(
                  message.key,
                  message.chatUid,
                  message.user,
                  message.time,
                  message.message))
            }

            // The read mark only moves forward, and missing metadata counts as 0: with read 1000,
            // a message at 1200 sets read to 1200, while one at 900 is skipped.
            if (message.time > (ChatMessageController.getChannel(channel).value?.myMetadata?.read
                    ?: 0L)) {
              metadataRef?.runTransaction(object : Transaction.Handler {
                override fun doTransaction(mutableData: MutableData): Transaction.Result {
                  return try {
                    // The transaction aborts when the "account" app has no signed-in user or when
                    // any step throws, so nothing is written then.
                    val uid = FirebaseAuth.getInstance(FirebaseApp.getInstance("account")).uid
                        ?: return Transaction.abort()
                    mutableData.child("auth").value = uid
                    mutableData.child("read").value = message.time
                    Transaction.success(mutableData)
                  } catch (e: Throwable) {
                    Transaction.abort()
                  }
                }

                override fun onComplete(
                    databaseError: DatabaseError?,
                    committed: Boolean,
                    dataSnapshot: DataSnapshot?
                ) {
                  // An abort or error shows the database error text, or a generic text when there
                  // is none.
                  if (!committed) {
                    Toast.makeText(context, databaseError?.message ?: "Transaction error", Toast.LENGTH_LONG).show()
                  }
                }
              })
            }
          }
        }
      }

      ChildEvent.Type.CHILD_CHANGED -> {
        // Unlike added events, a change is not published to the LiveData list.
        childEvent.snapshot().getValue(Message::class.java)?.apply {
          key = messageKey
          chatUid = channel

          ChatMessageController.doAsync {
            // With no secret key, the changed message is neither decrypted nor stored.
            ChatMessageController.getChannel(channel).value?.secretKeySpec?.let {
              this@apply.message = ChatMessageController.decryptMessage(this@apply, it)

              DatabaseHolder.database.messageDao.insert(StoredMessage(
                  this@apply.key,
                  this@apply.chatUid,
                  this@apply.user,
                  this@apply.time,
                  this@apply.message))
            }
          }

          if (user == ChatMessageController.myId) {

            metadataRef?.runTransaction(object : Transaction.Handler {
              override fun doTransaction(mutableData: MutableData): Transaction.Result {
                return try {
                  val uid = FirebaseAuth.getInstance(FirebaseApp.getInstance("account")).uid
                      ?: return Transaction.abort()
                  mutableData.child("auth").value = uid
                  mutableData.child("post").value = this@apply.time
                  Transaction.success(mutableData)
                } catch (e: Throwable) {
                  Transaction.abort()
                }
              }

              override fun onComplete(
                  databaseError: DatabaseError?,
                  committed: Boolean,
                  dataSnapshot: DataSnapshot?
              ) {
                if (!committed) {
                  Toast.makeText(context, databaseError?.message ?: "Transaction error", Toast.LENGTH_LONG).show()
                }
              }
            })

            // The cached post time is set right away, without waiting for the transaction to
            // commit.
            ChatMessageController.getChannel(channel).value?.myMetadata?.post = time
          }
        }
      }

      else -> {
      }
    }


  }
}
