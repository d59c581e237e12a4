/*
 * Ignores both data changes and cancellation errors, so attaching it causes no result or error
 * handling.
 */
package io.velvitor.transport

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class EmptyValueEventListener : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
    }

    override fun onCancelled(databaseError: DatabaseError) {
    }
}
