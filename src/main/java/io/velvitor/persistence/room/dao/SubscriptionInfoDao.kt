/*
 * Room DAO for subscription info rows keyed by id, with a replacing insert, entity updates and
 * deletes, and a full wipe.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.velvitor.persistence.room.entity.SubscriptionInfo

@Dao
interface SubscriptionInfoDao {
    @Query("SELECT * FROM SubscriptionInfo")
    fun getAll(): List<SubscriptionInfo>

    @Query("SELECT * FROM SubscriptionInfo WHERE id = :id LIMIT 1")
    fun get(id: String): SubscriptionInfo?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun  insert(item: SubscriptionInfo)

    @Update
    fun update(item: SubscriptionInfo)

    @Delete
    fun delete(item: SubscriptionInfo)

    /**
     * Empties the table in one statement, unlike delete, which removes only the row matching the
     * given entity's primary key.
     */
    @Query("DELETE FROM SubscriptionInfo")
    fun deleteAll()
}
