package io.velvitor.messenger.service

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.velvitor.messenger.ChatMessageController
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.doAsync

// Once the message is gone from the chat: drops its stored copy and shows the chat's new last message
internal class DeleteMessageListener(
    private val service: UserMessagesService,
    private val key: String,
    private val chat: DatabaseReference
) : DatabaseReference.CompletionListener {

    override fun onComplete(databaseError: DatabaseError?, reference: DatabaseReference) {
        // On failure only the error is shown; the stored copy stays and the last message is not
        // refreshed.
        if (databaseError != null) {
            Toast.makeText(service, databaseError.message, Toast.LENGTH_LONG).show()
            return
        }
        // The local delete runs in the background and is not awaited before the query below.
        doAsync { DatabaseHolder.database.messageDao.delete(key) }
        val chatUid = chat.key ?: return
        // Ordering by time and keeping the last one asks once for the newest remaining message, so
        // at most one child comes back.
        chat.child("messages").orderByChild("time").limitToLast(1).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // An empty chat has no message left: its snapshot holds none
                ChatMessageController.updateLastMessage(dataSnapshot.children.lastOrNull() ?: dataSnapshot, chatUid)
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        })
    }
}
