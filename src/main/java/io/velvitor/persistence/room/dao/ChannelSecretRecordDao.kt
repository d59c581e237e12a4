/*
 * Room DAO storing channel secret records, listed per user id.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import io.velvitor.persistence.room.entity.ChannelSecretRecord

@Dao
interface ChannelSecretRecordDao {
    @Query("SELECT * FROM ChannelSecretRecord WHERE userId = :userId")
    fun getAll(userId: String): List<ChannelSecretRecord>

    /**
     * With the default ABORT strategy, inserting a record whose primary key already exists throws
     * instead of replacing it.
     */
    @Insert
    fun insert(record: ChannelSecretRecord)

    @Update
    fun update(record: ChannelSecretRecord)

    @Delete
    fun delete(record: ChannelSecretRecord)
}
