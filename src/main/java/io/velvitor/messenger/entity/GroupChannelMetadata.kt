/*
 * Group channel metadata; all four fields default to empty or zero, allowing construction without
 * arguments.
 */
package io.velvitor.messenger.entity

import androidx.annotation.Keep

@Keep
data class GroupChannelMetadata(var auth: String = "",
                                var nick: String = "",
                                var avatar: String = "",
                                var lastChangeTime: Long = 0)
