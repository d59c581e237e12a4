/*
 * It serves as a doAsync body that reads the channel's stored messages from Room on the background
 * thread, then passes them to onComplete.
 */
package io.velvitor.messenger

import io.velvitor.messenger.entity.Message
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class LoadStoredMessagesTask(private val channel: String) : (AnkoAsyncContext<ChatMessageController>) -> Unit {
  override fun invoke(asyncContext: AnkoAsyncContext<ChatMessageController>) {

    val messageList = DatabaseHolder.database.messageDao.getAll(channel)
    asyncContext.onComplete {
      // The whole list is replaced by the converted rows; an empty table gives an empty list.
      ChatMessageController.getChannelMessages(channel).value = messageList.map {
        Message(it)
      }.toMutableList()
    }
  }
}
