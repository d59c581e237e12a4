/*
 * Runs in an Anko async block and stops when userId has no address book record. The chat steps run
 * only for a record with a chatUid. The live data is cleared in onComplete after the database
 * work, and createBackup is called last, once the record is deleted.
 */
package io.velvitor.messenger.service

import io.velvitor.messenger.ChatMessageController
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

// Marks the chat deleted for this user, then forgets the contact or channel and its stored messages
internal class DeleteChannelTask(
    private val service: UserMessagesService,
    private val userId: String,
    private val myId: String
) : (AnkoAsyncContext<UserMessagesService>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<UserMessagesService>) {
        val database = DatabaseHolder.database
        val record = database.addressBookRecordDao.read(userId) ?: return
        val chatUid = record.chatUid
        if (chatUid != null) {
            service.sendChatDeletedMark(chatUid, myId, true)
            database.messageDao.getAll(chatUid).forEach { database.messageDao.delete(it.fbKey) }
        }
        database.addressBookRecordDao.delete(record)
        context.onComplete {
            if (chatUid != null) ChatMessageController.clearLiveData(service, chatUid)
        }
        service.createBackup()
    }
}
