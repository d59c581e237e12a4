/*
 * Per-user channel metadata; every field has a default, so an instance can be built without
 * arguments.
 */
package io.velvitor.messenger.entity

import androidx.annotation.Keep

@Keep
data class ChannelMetadata(var userId: String = "",
                           var auth: String = "",
                           var post: Long = 0,
                           var read: Long = 0,
                           var received: Long = 0,
                           var deleted: Boolean = false)
