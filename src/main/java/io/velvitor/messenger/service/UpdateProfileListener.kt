/*
 * Refreshes a given UserProfile from its Firebase user node when the remote change time is newer,
 * then updates its Room row in the background. Only nick, avatar bytes and lastChangeTime change.
 * No drawable is built and no LiveData is set.
 */
package io.velvitor.messenger.service

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.velvitor.messenger.entity.UserMetadata
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.UserProfile

import org.jetbrains.anko.doAsync

class UpdateProfileListener(private val profile: UserProfile, private val user:DatabaseReference) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing timestamp counts as 0. For example, a cached time of 50 and a remote 80
        // reloads, while equal values or a missing remote time skip.
        val changeTime = dataSnapshot.getValue(Long::class.java) ?: 0L
        if (changeTime>profile.lastChangeTime) {
            user.addListenerForSingleValueEvent(object:ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val metadata = dataSnapshot.getValue(UserMetadata::class.java);
                    if (metadata != null) {
                        profile.lastChangeTime = metadata.lastChangeTime
                        profile.nick = metadata.nick
                        // The avatar string is Base64-decoded directly with default flags.
                        profile.avatar = android.util.Base64.decode(metadata.avatar, android.util.Base64.DEFAULT)
                        // The row is written only when the user node mapped to metadata, so a null
                        // result stores nothing.
                        doAsync { DatabaseHolder.database.userProfileDao.update(profile) }
                    }
                }
            })

        }
    }
}
