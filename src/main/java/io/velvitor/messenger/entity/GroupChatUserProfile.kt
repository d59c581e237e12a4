/*
 * Carries one group-chat member's uid and three flags, and passes them between Android components
 * as a Parcel. writeToParcel writes the fields and the Parcel constructor reads them back in the
 * same order, so the two must change together.
 */
package io.velvitor.messenger.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep

@Keep
data class GroupChatUserProfile(var uid: String, var inContactList: Boolean, var isMyId: Boolean, var channelDeleted: Boolean) : Parcelable
    {
        // Reads uid, then the three flags as bytes, where any nonzero byte means true. A null uid
        // string becomes empty.
        constructor(parcel: Parcel) : this(
                parcel.readString() ?: "",
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte(),
                parcel.readByte() != 0.toByte()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(uid)
            parcel.writeByte(if (inContactList) 1 else 0)
            parcel.writeByte(if (isMyId) 1 else 0)
            parcel.writeByte(if (channelDeleted) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<GroupChatUserProfile> {
            override fun createFromParcel(parcel: Parcel): GroupChatUserProfile {
                return GroupChatUserProfile(parcel)
            }

            override fun newArray(size: Int): Array<GroupChatUserProfile?> {
                return arrayOfNulls(size)
            }
        }


    }
