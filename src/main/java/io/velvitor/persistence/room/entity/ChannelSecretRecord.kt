/*
 * Room row storing secret bytes per user with a time and an auto-numbered id, which can also be
 * passed between Android components as a Parcelable.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import android.os.Parcel
import android.os.Parcelable

@Entity
data class ChannelSecretRecord (
        @PrimaryKey(autoGenerate = true)
        var id: Long = 0L,
        var userId: String? = null,
        var secret: ByteArray? = null,
        var time: Long = 0L
) : Parcelable{
        /**
         * Reads the fields in the same order that writeToParcel writes them (id, userId, secret,
         * time); changing one side without the other misreads the parcel.
         */
        constructor(parcel: Parcel) : this(
                parcel.readLong(),
                parcel.readString(),
                parcel.createByteArray(),
                parcel.readLong()) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
                parcel.writeLong(id)
                parcel.writeString(userId)
                parcel.writeByteArray(secret)
                parcel.writeLong(time)
        }

        override fun describeContents(): Int {
                return 0
        }

        companion object CREATOR : Parcelable.Creator<ChannelSecretRecord> {
                override fun createFromParcel(parcel: Parcel): ChannelSecretRecord {
                        return ChannelSecretRecord(parcel)
                }

                override fun newArray(size: Int): Array<ChannelSecretRecord?> {
                        return arrayOfNulls(size)
                }
        }
}
