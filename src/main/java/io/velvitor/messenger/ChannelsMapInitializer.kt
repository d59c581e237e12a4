/*
 * Supplies a new, empty insertion-ordered map for holding channels by key.
 */
package io.velvitor.messenger

import androidx.lifecycle.MutableLiveData
import io.velvitor.messenger.entity.Channel

object ChannelsMapInitializer : () -> MutableMap<String, MutableLiveData<Channel>> {
    override fun invoke(): MutableMap<String, MutableLiveData<Channel>> = LinkedHashMap()
}
