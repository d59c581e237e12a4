/*
 * Room DAO for private key records, supplying the SQL for the shared read contracts by uid.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.PrivateKeyRecord

@Dao
interface PrivateKeyRecordDao : ICrudDao<PrivateKeyRecord>,IReadAllDao<PrivateKeyRecord> {
    @Query("SELECT * FROM PrivateKeyRecord")
    override fun getAll(): List<PrivateKeyRecord>

    /**
     * Returns null when no record has this uid; LIMIT 1 keeps a single row.
     */
    @Query("SELECT * FROM PrivateKeyRecord WHERE uid = :uid LIMIT 1")
    override fun read(uid: String): PrivateKeyRecord?
}
