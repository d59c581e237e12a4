/*
 * Runs as the body of an Anko async block, so database reads and encryption happen off the
 * caller's thread. It stops without doing anything when the service has no wallet account or
 * Firebase uid, or when getRsaKey returns no bytes. Those bytes become the AES key. Each record
 * and each of its channel secrets is turned into JSON, encrypted and Base64-encoded without line
 * breaks before sendAddressBookBackup gets the lists.
 */
package io.velvitor.messenger.service

import android.preference.PreferenceManager
import android.util.Base64
import com.google.gson.Gson
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.security.crypto.AES
import org.jetbrains.anko.AnkoAsyncContext
import javax.crypto.spec.SecretKeySpec

// Stores the address book, each record AES-encrypted with the wallet's key, under a new backup version;
// the channel keys go along as "keydata". An empty address book clears the stored records.
internal class CreateBackupTask(private val service: UserMessagesService) : (AnkoAsyncContext<UserMessagesService>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<UserMessagesService>) {
        val account = service.walletAccount ?: return
        val uid = service.firebaseAuthUid ?: return
        val rsaKey = service.getRsaKey(account.wallet.masterKey)
        if (rsaKey.isEmpty()) return
        val secretKeySpec = SecretKeySpec(rsaKey, "AES")
        val database = DatabaseHolder.database
        val records = database.addressBookRecordDao.all
        if (records.isEmpty()) {
            service.clearAddressBookBackupData(service.backupId)
            return
        }
        val gson = Gson()
        val encrypt = { value: Any ->
            Base64.encodeToString(AES.encrypt(gson.toJson(value).toByteArray(Charsets.UTF_8), secretKeySpec), Base64.NO_WRAP)
        }
        val data = records.map(encrypt)
        val keys = records.flatMap { database.channelSecretRecordDao.getAll(it.uid) }.map(encrypt)
        val preferences = PreferenceManager.getDefaultSharedPreferences(service.applicationContext)
        // The counter is raised and saved before sending, whatever the send's outcome. A stored 4
        // makes this backup version 5.
        val version = preferences.getInt("backup_version", 0) + 1
        preferences.edit().putInt("backup_version", version).apply()
        service.sendAddressBookBackup(service.backupId, version, data, keys, uid)
    }
}
