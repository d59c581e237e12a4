/*
 * Room entity for a user profile keyed by uid, with overridden hashCode and toString that use the
 * avatar bytes' contents rather than the array's identity.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import android.graphics.drawable.BitmapDrawable

@Entity
data class UserProfile(
        @PrimaryKey var uid: String,
        var nick: String = "",
        var avatar: ByteArray? = null,
        var lastChangeTime: Long = 0L
) {

    /**
     * Ignored by Room and declared outside the constructor, so it is neither stored nor part of
     * hashCode.
     */
    @Ignore
    var bitmap: BitmapDrawable? = null

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + nick.hashCode()
        // A null avatar adds 0.
        result = 31 * result + (avatar?.contentHashCode() ?: 0)
        result = 31 * result + lastChangeTime.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserProfile(uid=$uid, nick=$nick, avatar=${avatar?.contentToString()}, lastChangeTime=$lastChangeTime)"
    }
}
