/*
 * Reacts to a snapshot of the user's last-read time, then starts listening to a message channel. A
 * read time, if present, is stored in SupportMessageController; if it is absent, the shared
 * messages value is cleared. Added, removed and changed child events are then merged into one
 * stream, subscribed on the IO scheduler and observed on the main thread. Added messages are
 * published with their key, and both added and changed messages update the stored read time
 * through SupportMessageController. The resulting subscription goes into the shared
 * messagesContainer.
 */
package io.velvitor.messenger

import android.content.Context
import android.widget.Toast

import com.google.firebase.database.DataSnapshot

import io.ashdavies.rx.rxfirebase.ChildEvent
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.messenger.entity.Message
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class MessageSnapshotConsumer(private val messageChannel: RxFirebaseDatabase, private val context: Context,
                              private val chatKey: String, private val support: RxFirebaseDatabase)
    : Consumer<DataSnapshot> {

    override fun accept(lastReadSnapshot: DataSnapshot?) {
        if (lastReadSnapshot != null && lastReadSnapshot.exists()) {
            SupportMessageController.lastUserReadMessageTime = lastReadSnapshot.getValue(Long::class.java)!!
        } else {
            // If no read time is stored, the shared messages value is reset to null rather than
            // keeping a previous message.
            SupportMessageController.messages.value = null
        }

        // Listen for added, removed and changed messages of the channel
        val disposable = messageChannel.onChildEvent(ChildEvent.Type.CHILD_ADDED)
                .mergeWith(messageChannel.onChildEvent(ChildEvent.Type.CHILD_REMOVED))
                .mergeWith(messageChannel.onChildEvent(ChildEvent.Type.CHILD_CHANGED))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError {
                    // A long toast prefixed with the Messages string shows the error text before
                    // the error reaches the subscriber's error consumer.
                    Toast.makeText(context, context.getString(R.string.Messages) + ": " + it.message,
                            Toast.LENGTH_LONG).show()
                }.doOnCancel(SupportMessageController.onCancelAction)
                .subscribe({ channelEvent: ChildEvent? ->
                    val key = channelEvent!!.snapshot().key!!
                    // Removed events reach the else branch and have no effect.
                    when (channelEvent.type()) {
                        ChildEvent.Type.CHILD_ADDED -> {
                            val message = channelEvent.snapshot().getValue(Message::class.java)!!
                            // The child key is set on the message before it is published.
                            message.key = key
                            SupportMessageController.messages.value = message
                            SupportMessageController.setLastReadMessageTime(chatKey, message.time, support, context)
                        }
                        ChildEvent.Type.CHILD_CHANGED -> {
                            val message = channelEvent.snapshot().getValue(Message::class.java)!!
                            // A changed message only updates the read time and is not republished.
                            SupportMessageController.setLastReadMessageTime(chatKey, message.time, support, context)
                        }
                        else -> {
                        }
                    }
                }, SupportMessageController.onSubscribeErrorConsumer)
        // This method keeps no reference to the disposable; only the shared container holds it.
        SupportMessageController.messagesContainer.add(disposable)
    }
}
