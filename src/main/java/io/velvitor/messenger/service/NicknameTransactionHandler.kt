/*
 * Writes a user's nick inside a Firebase transaction and reports the outcome to the first
 * registered remote callback. doTransaction overwrites the nick, a change time that the server
 * fills in, and the service's auth uid; onComplete then sends either the error message or "OK".
 */
package io.velvitor.messenger.service

import android.os.RemoteCallbackList
import android.os.RemoteException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.service.UserMessagesService.DataField

class NicknameTransactionHandler(
    private val service: UserMessagesService,
    private val nick: String,
    private val callbacks: RemoteCallbackList<*>
) : Transaction.Handler {

    override fun doTransaction(mutableData: MutableData): Transaction.Result {
        // Sets the fields whatever the node held before, so a retried transaction writes the same
        // values.
        mutableData.child(DataField.NICK.toString()).apply { value = nick }
        mutableData.child("lastChangeTime").apply { value = ServerValue.TIMESTAMP }
        mutableData.child(DataField.AUTH.toString()).apply { value = service.firebaseAuthUid }
        return Transaction.success(mutableData)
    }

    override fun onComplete(
        databaseError: DatabaseError?,
        committed: Boolean,
        dataSnapshot: DataSnapshot?
    ) {
        // Only the error decides the reply; the committed flag is not checked. beginBroadcast must
        // be paired with finishBroadcast, so the finally block closes it even when the remote call
        // throws.
        databaseError?.let {
            try {
                callbacks.beginBroadcast()
                (callbacks.getBroadcastItem(0) as IServiceCallBack).returnError(it.message)
            } catch (e: RemoteException) {
                e.printStackTrace()
            } finally {
                callbacks.finishBroadcast()
            }
        } ?: run {
            try {
                callbacks.beginBroadcast()
                (callbacks.getBroadcastItem(0) as IServiceCallBack).returnResult("OK")
            } catch (e: RemoteException) {
                e.printStackTrace()
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }
}
