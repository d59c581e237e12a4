/*
 * Handles a chat invitation once the private key arrives: it turns the Base64 PKCS#8 key into an
 * RSA key, decrypts the invited chat uid and its secret, and then removes the invitation node. On
 * a background thread it stores the secret in the address book, inserting a channel record when no
 * record has that chat uid. It then asks the service to back up, subscribe to the channel and send
 * the deleted mark.
 */
package io.velvitor.messenger.service

import android.util.Base64
import com.google.firebase.database.DataSnapshot
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.security.crypto.RSA
import io.velvitor.security.service.receiver.PrivateKeyReceiver
import org.jetbrains.anko.doAsync
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.UUID

internal class ChatInvitationCallback(
    private val service: UserMessagesService,
    private val chatKeyEncodedBase64: String,
    private val secretEncryptedBase64: String,
    private val dataSnapshot: DataSnapshot
): PrivateKeyReceiver.Callback {

        override fun onSuccess(privateKey: String) {
            try {
                val keyFactory = KeyFactory.getInstance("RSA")
                val serverPrivateKey = keyFactory.generatePrivate(
                    PKCS8EncodedKeySpec(
                        Base64.decode(privateKey, Base64.NO_WRAP)))

                // Both fields arrive Base64 encoded and are decrypted with the same key; the uid
                // bytes are read as UTF-8 text, while the secret stays raw bytes.
                val chatUid = RSA.decrypt(
                    serverPrivateKey,
                    Base64.decode(chatKeyEncodedBase64, Base64.NO_WRAP)
                ).toString(Charsets.UTF_8)

                val secret = RSA.decrypt(
                    serverPrivateKey,
                    Base64.decode(secretEncryptedBase64, Base64.NO_WRAP))

                doAsync {
                    val record = DatabaseHolder.database.addressBookRecordDao.findByChatUid(chatUid)
                    if (record == null) {
                        val newRecord = AddressBookRecord( UUID.randomUUID().toString())
                        newRecord.isChannel = true
                        newRecord.chatUid = chatUid
                        newRecord.secret = secret
                        newRecord.nick = ""
                        DatabaseHolder.database.addressBookRecordDao.insert(newRecord)
                    } else {
                        record.chatUid = chatUid
                        record.secret = secret
                        DatabaseHolder.database.addressBookRecordDao.update(record)
                    }
                    service.createBackup()
                    service.subscribeForChannel(chatUid)
                    service.sendChatDeletedMark(chatUid, service.walletId!!, false)
                }

                // Runs right after the database work is scheduled, without waiting for it; if any
                // decoding or decryption above throws, this is skipped and the invitation stays.
                dataSnapshot.ref.removeValue()

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onError(error: String) {}
}
