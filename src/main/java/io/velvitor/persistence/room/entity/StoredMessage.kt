/*
 * Room entity for one stored message row, keyed by fbKey.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class StoredMessage(
        @PrimaryKey var fbKey: String,
        var chatUid: String?,
        var user: String?,
        var time: Long,
        var message: String?
) {
    /**
     * Declared outside the constructor, so the generated equals, hashCode, copy and toString skip
     * it.
     */
    var auth: String? = null
}
