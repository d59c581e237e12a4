/*
 * On a stream error, it posts to the main thread a one-element list holding null as the channel's
 * messages, in place of any loaded messages.
 */
package io.velvitor.messenger

import android.content.Context
import android.os.Handler
import android.os.Looper
import io.velvitor.messenger.entity.Message
import io.reactivex.functions.Consumer

internal class ChannelMessagesErrorConsumer(
    private val owner: Any,
    private val context: Context,
    private val channel: String
) : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Handler(Looper.getMainLooper()).post {
      ChatMessageController.getChannelMessages(channel).value = mutableListOf<Message?>(null)
    }
  }
}
