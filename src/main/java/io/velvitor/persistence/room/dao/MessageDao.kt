package io.velvitor.persistence.room.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Query

import io.velvitor.persistence.room.entity.StoredMessage

@Dao
interface MessageDao {
    @Query("SELECT * FROM StoredMessage WHERE chatUid = :chatUid")
    fun getAll(chatUid: String): List<StoredMessage>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(storedMessage: StoredMessage)

    @Query("DELETE FROM StoredMessage WHERE fbKey = :fbKey")
    fun delete(fbKey: String)
}
