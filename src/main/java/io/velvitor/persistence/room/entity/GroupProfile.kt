/*
 * Room entity for a profile keyed by uid, with an optional avatar byte array. Equality and hashing
 * are written by hand so that the array field is handled explicitly.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import android.graphics.drawable.BitmapDrawable

import java.util.Arrays

@Entity
data class GroupProfile(
        @PrimaryKey
        var uid: String,
        var nick: String = "",
        var avatar: ByteArray? = null,
        var lastChangeTime: Long = 0,
        var ownerUid: String = ""
) {
    /**
     * Room does not store this field, so a profile loaded from the database always has a null
     * bitmap until code sets it.
     */
    @Ignore
    var bitmap: BitmapDrawable? = null

    /**
     * The bitmap field takes no part in equality, so two profiles that differ only in bitmap are
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GroupProfile) return false

        if (uid != other.uid) return false
        if (nick != other.nick) return false
        // Avatars are compared by reference, not by content
        if (avatar !== other.avatar) return false
        if (lastChangeTime != other.lastChangeTime) return false
        if (ownerUid != other.ownerUid) return false

        return true
    }

    override fun hashCode(): Int {
        var result = uid.hashCode()
        result = 31 * result + nick.hashCode()
        // Hashing the array contents still agrees with the reference check in equals, because the
        // same array always gives the same hash.
        result = 31 * result + (avatar?.let { Arrays.hashCode(it) } ?: 0)
        // Folds the 64-bit time into an Int by xoring its high and low halves.
        result = 31 * result + (lastChangeTime xor (lastChangeTime ushr 32)).toInt()
        result = 31 * result + ownerUid.hashCode()
        return result
    }

}
