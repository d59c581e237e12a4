/*
 * Room DAO reading address book records synchronously: all rows, one by uid, or one by chat uid.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.AddressBookRecord

@Dao
interface AddressBookRecordDao : ICrudDao<AddressBookRecord>, IReadAllDao<AddressBookRecord> {
    @Query("SELECT * FROM AddressBookRecord")
    override fun getAll(): List<AddressBookRecord>

    /**
     * LIMIT 1 keeps a single row, so read returns the first match, or null when no record has this
     * uid.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid = :uid LIMIT 1")
    override fun read(uid: String): AddressBookRecord?

    @Query("SELECT * FROM AddressBookRecord WHERE chatUid = :uid LIMIT 1")
    fun findByChatUid(uid: String): AddressBookRecord?
}
