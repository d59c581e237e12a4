package io.velvitor.persistence.room.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import io.velvitor.persistence.room.entity.ChannelSecretRecord

@Dao
interface ChannelSecretRecordDao {
    @Query("SELECT * FROM ChannelSecretRecord WHERE userId = :userId")
    fun getAll(userId: String): List<ChannelSecretRecord>

    @Insert
    fun insert(record: ChannelSecretRecord)

    @Update
    fun update(record: ChannelSecretRecord)

    @Delete
    fun delete(record: ChannelSecretRecord)
}
