/*
 * Room entity keyed by userId. Its equality and hash depend on that key alone.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class MessageChannel(
        @PrimaryKey
        var userId: String,
        var nickname: String,
        var lastReadTime: Long,
        var cipherKey: ByteArray?
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass means a subclass instance is never equal to a plain MessageChannel.
        if (javaClass != other?.javaClass) return false

        other as MessageChannel

        // Rows with the same userId are equal even when their nickname, lastReadTime or cipherKey
        // differ.
        if (userId != other.userId) return false

        return true
    }

    override fun hashCode(): Int {
        return userId.hashCode()
    }
}
