/*
 * Listens to a user's change timestamp and refreshes the cached user profile when that timestamp
 * is missing or newer. The profile comes from the controller's LiveData, or is a new UserProfile
 * when none is cached. The metadata at ref is read once and copied in, with the avatar decoded to
 * bytes and a drawable. The profile is then published and inserted into Room in the background.
 */
package io.velvitor.messenger.service

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.velvitor.messenger.BitmapUtil
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.entity.UserMetadata
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.UserProfile

import org.jetbrains.anko.doAsync

class SubscribeUserProfileListener(private val service: UserMessagesService, private val userUid: String, private val ref:DatabaseReference) : ValueEventListener {
    /**
     * Cancellation is ignored, so a failed read leaves the cached profile unchanged.
     */
    override fun onCancelled(databaseError: DatabaseError) {

    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // This snapshot holds only the timestamp, and the full metadata is read from ref below.
        val changeTime = dataSnapshot.getValue(Long::class.java)
        val data = ChatMessageController.getUserProfile(userUid, null)
        val profile = data.value ?: UserProfile(userUid)
        // A null timestamp also forces a reload here. With a cached time of 200, a remote 300 or
        // null reloads, while 200 skips.
        if (changeTime == null || profile.lastChangeTime<changeTime) {
            ref.addListenerForSingleValueEvent(object:ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {

                }

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val metadata = dataSnapshot.getValue(UserMetadata::class.java)
                    if (metadata != null) {
                        profile.lastChangeTime = metadata.lastChangeTime
                        profile.nick = metadata.nick
                        profile.avatar = BitmapUtil.stringToByteArray(metadata.avatar)
                        profile.bitmap = BitmapUtil.bitmapDrawableFromByteArray(service, profile.avatar)
                    }
                    // Published even when metadata is null, in which case the existing fields stay
                    // in place.
                    data.value = profile
                    doAsync { DatabaseHolder.database.userProfileDao.insert(profile) }
                }
            })
        }
    }
}
