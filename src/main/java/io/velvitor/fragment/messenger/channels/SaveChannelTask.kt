/*
 * Runs as the body of an Anko async block, so its database work happens off the main thread. The
 * record is not written here, because ChannelSetupCallBack inserts it once the service returns a
 * result.
 */
package io.velvitor.fragment.messenger.channels

import android.os.Handler
import android.os.Looper
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.security.crypto.AES
import io.velvitor.security.crypto.DH
import org.jetbrains.anko.AnkoAsyncContext

// Stores the channel record (creating it with a fresh secret if needed) and publishes its group chat profile.
internal class SaveChannelTask(val fragment: ChannelsFragment,
                                                                   private val recordInfo: RecordInfo)
    : (AnkoAsyncContext<ChannelsFragment>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<ChannelsFragment>) {
        // An existing record only gets its nick renamed, and its secret and chat uid stay as they
        // are.
        var record = DatabaseHolder.getDatabase().getAddressBookRecordDao().read(recordInfo.uid)
        if (record != null) {
            record.nick = recordInfo.name
        } else {
            record = AddressBookRecord(recordInfo.uid)
            record.nick = recordInfo.name
            record.isChannel = true
            // The chat uid is the SHA-256 of the new AES key, the same derivation NavigateRunnable
            // uses when it opens a chat.
            try {
                val secret = AES.generateSecretKey()
                record.secret = secret
                record.chatUid = DH.getSha256(secret)
            } catch (e: Exception) {
                // The error toast is posted to the main looper because this code runs off the UI
                // thread, and chatUid stays null, so the profile step below is skipped.
                Handler(Looper.getMainLooper())
                        .post(ShowErrorToast(e, fragment))
            }
        }
        val chatUid = record.chatUid
        // A record without a chat uid is never sent to the service, so it is never inserted.
        if (chatUid != null) {
            fragment.messengerService.setGroupChatProfile(
                    chatUid,
                    record.nick ?: "",
                    recordInfo.avatar ?: "",
                    ChannelSetupCallBack(chatUid, this@SaveChannelTask, record))
        }
    }
}
