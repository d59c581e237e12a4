/*
 * Runnable posted to the UI thread that opens a record's chat, using the SHA-256 of its secret as
 * the chat identifier.
 */
package io.velvitor.fragment.messenger.channels

import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.security.crypto.DH

internal class NavigateRunnable(private val secret: ByteArray,
                                private val record: AddressBookRecord,
                                private val task: OpenUserChannelTask) : Runnable {
    override fun run() {
        task.fragment.navigateToChannel(task.addressBookRecordUid, DH.getSha256(secret),
                task.fragment.createUserChatFragment(record), true)
    }
}
