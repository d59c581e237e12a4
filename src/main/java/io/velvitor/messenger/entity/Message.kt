/*
 * Holds one chat message, and every field has a default.
 */
package io.velvitor.messenger.entity

import androidx.annotation.Keep
import io.velvitor.persistence.room.entity.StoredMessage

@Keep
data class Message(var key: String = "", var message: String = "", var time: Long = 0, var user: String = "",
                   var chatUid: String? = "",
                   var auth: String? = "") {
    /**
     * A null message or user text from StoredMessage becomes empty, while chatUid and auth stay
     * nullable.
     */
    constructor(item: StoredMessage) : this(item.fbKey, item.message ?: "", item.time, item.user ?: "", item.chatUid, item.auth) {}
}
