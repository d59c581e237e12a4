/*
 * A Parcelable carrier for a record's uid, name, avatar and channel flag. It lets the record
 * travel in Bundle arguments, such as those of the bottom sheet and ContactDialog.
 */
package io.velvitor.fragment.messenger.entity

import android.os.Parcel
import android.os.Parcelable

// An address book record as the dialogs hand it over: a contact or, with channel set, a group channel
data class RecordInfo(val uid: String, val name: String, val avatar: String?) : Parcelable {
    /**
     * Declared outside the primary constructor, so this data class's equals, hashCode, copy and
     * toString ignore it.
     */
    var channel: Boolean = false

    /**
     * Reads in the same order that writeToParcel writes. A null uid or name becomes an empty
     * string, and any nonzero flag byte means true.
     */
    constructor(parcel: Parcel) : this(parcel.readString() ?: "", parcel.readString() ?: "", parcel.readString()) {
        channel = parcel.readByte() != 0.toByte()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(uid)
        parcel.writeString(name)
        parcel.writeString(avatar)
        parcel.writeByte(if (channel) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RecordInfo> {
        override fun createFromParcel(parcel: Parcel): RecordInfo {
            return RecordInfo(parcel)
        }

        override fun newArray(size: Int): Array<RecordInfo?> {
            return arrayOfNulls(size)
        }
    }
}
