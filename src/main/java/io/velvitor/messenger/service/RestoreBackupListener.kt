/*
 * Restores the address book from a backup snapshot when a wallet account is present. On a
 * background thread it derives an AES key from the wallet's master key, decrypts each Base64 entry
 * into JSON, parses it into a record and inserts it. It starts a channel for records that have a
 * secret and stores the backup version in shared preferences.
 */
package io.velvitor.messenger.service

import android.preference.PreferenceManager
import android.util.Base64
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.BackupAddressBookRecord
import io.velvitor.security.crypto.AES
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete
import javax.crypto.spec.SecretKeySpec

internal class RestoreBackupListener(private val service: UserMessagesService) : ValueEventListener {
    override fun onDataChange(dataSnapshot: DataSnapshot) {
        service.walletAccount?.let { account ->
            val masterKey = account.wallet.masterKey
            // Nothing happens when no account is loaded or the snapshot cannot be read as a
            // backup.
            dataSnapshot.getValue(BackupAddressBookRecord::class.java)?.let { backup ->
                doAsync {
                    try {
                        val rsaKey = service.getRsaKey(masterKey)
                        // The bytes returned by getRsaKey are used directly as the AES key.
                        val secretKeySpec = SecretKeySpec(rsaKey, "AES")
                        backup.data?.forEach {
                            // Each entry has its own try, so one bad entry is skipped and the rest
                            // are still restored.
                            try {//catch to not interrupt restore
                                val json: String? = try {
                                    AES.decrypt(
                                        Base64.decode(it, Base64.DEFAULT),
                                        secretKeySpec
                                    ).toString(Charsets.UTF_8)
                                } catch (e: Exception) {
                                    // A failed decryption is shown as a long toast on the UI
                                    // thread; json becomes null, and parsing then fails into the
                                    // per-entry catch.
                                    onComplete {
                                        Toast.makeText(
                                            service,
                                            "Ошибка восстановления бэкапа: ${e.message}",
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                    null
                                }

                                val record: AddressBookRecord = Gson().fromJson(
                                    json,
                                    AddressBookRecord::class.java
                                )
                                DatabaseHolder.database.addressBookRecordDao.insert(record)
                                if (record.secret?.isNotEmpty() == true){
                                    service.initChannel(record)
                                }
                                // The version is written after every entry that gets this far, or
                                // 0 when the backup has none.
                                PreferenceManager.getDefaultSharedPreferences(service.applicationContext).edit().also {
                                    it.putInt("backup_version", backup.version ?: 0)
                                }.apply()
                            } catch (e: Exception){
                                e.printStackTrace()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onCancelled(databaseError: DatabaseError) {    }
}
