/*
 * Checks whether a requested nickname is already held by another user and, if it is free, hands
 * the write to a transaction on the user's own node. A failed read and a taken nickname are both
 * sent as error text to the first registered remote callback.
 */
package io.velvitor.messenger.service

import android.os.RemoteCallbackList
import android.os.RemoteException

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.R

class SetNicknameListener(private val service:UserMessagesService, private val userId:String, private val callbacks:RemoteCallbackList<IServiceCallBack>, private val users: DatabaseReference, private val value:String) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        try {
            // beginBroadcast must be matched by finishBroadcast, which the finally block ensures
            // even when the remote call throws.
            callbacks.beginBroadcast()
            val cb = callbacks.getBroadcastItem(0)
            cb.returnError(databaseError.message)
        } catch (e:RemoteException) {
            e.printStackTrace()
        } finally {
            callbacks.finishBroadcast()
        }
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // The nickname is taken if any other user already has it
        val duplicate = dataSnapshot.childrenCount != 0L && dataSnapshot.children.any{ it.key != userId }
        if (duplicate) {
            try {
                callbacks.beginBroadcast()
                val cb = callbacks.getBroadcastItem(0)
                cb.returnError(service.getString(R.string.nickname_used))
            } catch (e:RemoteException) {
                e.printStackTrace()
            } finally {
                callbacks.finishBroadcast()
            }
        } else {
            // The transaction runs on users/<userId> rather than on the snapshot checked above,
            // and it receives the new value.
            users.child(userId).runTransaction(NicknameTransactionHandler(service, value, callbacks))
        }
    }
}
