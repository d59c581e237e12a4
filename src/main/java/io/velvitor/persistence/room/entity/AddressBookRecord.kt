package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class AddressBookRecord(
        @PrimaryKey
        val uid: String,
        var chatUid: String? = null,
        var nick: String? = null,
        val secure: Boolean = false,
        var secret: ByteArray? = null,
        var lastChangeTime: Long = 0,
        var isChannel: Boolean = false
)
