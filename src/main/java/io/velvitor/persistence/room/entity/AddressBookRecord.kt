/*
 * Room table row for one address-book contact, keyed by uid, with optional chat id, nick, secret
 * bytes and a change timestamp.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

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
