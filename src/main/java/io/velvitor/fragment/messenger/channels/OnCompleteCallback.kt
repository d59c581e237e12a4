/*
 * After the record insert, this subscribes the messenger service to the new channel, fetches the
 * channel for its chat uid, and then asks the service for a backup.
 */
package io.velvitor.fragment.messenger.channels

import io.velvitor.messenger.ChatMessageController

internal class OnCompleteCallback(private val insertTask: AsyncInsertTask) {

    operator fun invoke() {
        val callBack = insertTask.callBack
        val createChannelTask = callBack.task
        val fragment = createChannelTask.fragment
        fragment.messengerService.subscribeForChannel(callBack.record)
        ChatMessageController.getChannel(callBack.chatUid)
        fragment.messengerService.createBackup()
    }
}
