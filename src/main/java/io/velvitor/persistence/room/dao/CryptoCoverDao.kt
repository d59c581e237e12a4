/*
 * Room DAO for crypto cover rows, addressed by string id, with both id-based and entity-based
 * deletion.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import io.velvitor.persistence.room.entity.CryptoCover

@Dao
interface CryptoCoverDao {
    @Query("SELECT * FROM CryptoCover")
    fun getAll(): List<CryptoCover>

    @Query("SELECT * FROM CryptoCover WHERE id = :id LIMIT 1")
    fun get(id: String): CryptoCover?

    @Query("DELETE FROM CryptoCover WHERE id = :id")
    fun delete(id: String)

    /**
     * Removes all rows; insert uses the default ABORT strategy, so a duplicate primary key throws.
     */
    @Query("DELETE FROM CryptoCover")
    fun clear()

    @Insert
    fun  insert(item: CryptoCover)

    @Update
    fun update(item: CryptoCover)

    @Delete
    fun delete(item: CryptoCover)
}
