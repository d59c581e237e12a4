/*
 * Each call creates a fresh empty map from string keys to LiveData holding lists of nullable
 * messages.
 */
package io.velvitor.messenger

import androidx.lifecycle.MutableLiveData
import io.velvitor.messenger.entity.Message

internal object MessagesMapInitializer : () -> MutableMap<String, MutableLiveData<MutableList<Message?>>> {
  override fun invoke(): MutableMap<String, MutableLiveData<MutableList<Message?>>> = mutableMapOf()
}
