/*
 * Room DAO for stored chat messages: list per chat, insert or overwrite, and delete by fbKey.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

import io.velvitor.persistence.room.entity.StoredMessage

@Dao
interface MessageDao {
    @Query("SELECT * FROM StoredMessage WHERE chatUid = :chatUid")
    fun getAll(chatUid: String): List<StoredMessage>

    /**
     * REPLACE overwrites a row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(storedMessage: StoredMessage)

    @Query("DELETE FROM StoredMessage WHERE fbKey = :fbKey")
    fun delete(fbKey: String)
}
