/*
 * Forwards a user profile read to the first registered remote callback. A snapshot that maps to
 * UserMetadata yields its nick and avatar, while a missing value or a cancelled read yields an
 * error string.
 */
package io.velvitor.messenger.service

import android.os.RemoteCallbackList
import android.os.RemoteException
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.velvitor.messenger.IUserProfileCallBack
import io.velvitor.messenger.entity.UserMetadata

class UserProfileListener(
    private val callbacks: RemoteCallbackList<*>
) : ValueEventListener {

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        try {
            // Every broadcast opened here is closed in finally, as RemoteCallbackList requires,
            // even when the remote call throws RemoteException.
            callbacks.beginBroadcast()
            dataSnapshot.getValue(UserMetadata::class.java)?.let {
                (callbacks.getBroadcastItem(0) as IUserProfileCallBack).returnResult(it.nick, it.avatar)
            } ?: (callbacks.getBroadcastItem(0) as IUserProfileCallBack).returnError("user profile load error")
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            callbacks.finishBroadcast()
        }
    }

    /**
     * The database error's message is passed through unchanged.
     */
    override fun onCancelled(databaseError: DatabaseError) {
        try {
            callbacks.beginBroadcast()
            (callbacks.getBroadcastItem(0) as IUserProfileCallBack).returnError(databaseError.message)
        } catch (e: RemoteException) {
            e.printStackTrace()
        } finally {
            callbacks.finishBroadcast()
        }
    }
}
