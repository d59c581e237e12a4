/*
 * Copies the connection flag from each snapshot into FirebaseConnectionState.accConnection, which
 * gets null when the value is missing, and puts a cancellation's message into its error holder.
 */
package io.velvitor.messenger.service

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class ConnectionStateListener : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        FirebaseConnectionState.accConnection.value = snapshot.getValue(Boolean::class.java)
    }

    override fun onCancelled(error: DatabaseError) {
        FirebaseConnectionState.error.value = error.message
    }
}
