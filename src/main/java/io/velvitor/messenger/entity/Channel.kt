/*
 * Holds one channel's state: this user's metadata, others' metadata keyed by string, an optional
 * key spec, last message and group flag.
 */
package io.velvitor.messenger.entity

import androidx.annotation.Keep

import javax.crypto.spec.SecretKeySpec

@Keep
data class Channel(var myMetadata: ChannelMetadata,
                   var otherPartMetadata: MutableMap<String, ChannelMetadata> = mutableMapOf(),
                   var secretKeySpec: SecretKeySpec? = null,
                   var lastMessage: Message? = null,
                   var isGroupChannel: Boolean = false)
