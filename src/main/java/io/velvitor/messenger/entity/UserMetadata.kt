/*
 * Carries a user's auth value, nick, avatar and last change time, and moves them through an
 * Android Parcel. The Parcel constructor must read the fields in the exact order that
 * writeToParcel writes them: three strings, then a long.
 */
package io.velvitor.messenger.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class UserMetadata(var auth: String = "", var nick: String = "", var avatar: String = "", var lastChangeTime: Long = 0) : Parcelable {
    /**
     * A null string read from the Parcel becomes empty, matching the field defaults.
     */
    constructor(parcel: Parcel) : this(
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readString() ?: "",
            parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(auth)
        parcel.writeString(nick)
        parcel.writeString(avatar)
        parcel.writeLong(lastChangeTime)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<UserMetadata> {
        override fun createFromParcel(parcel: Parcel): UserMetadata {
            return UserMetadata(parcel)
        }

        override fun newArray(size: Int): Array<UserMetadata?> {
            return arrayOfNulls(size)
        }
    }
}
