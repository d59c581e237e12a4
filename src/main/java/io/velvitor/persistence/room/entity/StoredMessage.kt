package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class StoredMessage(
        @PrimaryKey var fbKey: String,
        var chatUid: String?,
        var user: String?,
        var time: Long,
        var message: String?
) {
    var auth: String? = null
}
