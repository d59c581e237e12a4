package io.velvitor.messenger.entity

import android.support.annotation.Keep

@Keep
data class GroupChannelMetadata(var auth: String = "",
                                var nick: String = "",
                                var avatar: String = "",
                                var lastChangeTime: Long = 0)
