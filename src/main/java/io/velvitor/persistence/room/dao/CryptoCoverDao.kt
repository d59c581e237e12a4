package io.velvitor.persistence.room.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import io.velvitor.persistence.room.entity.CryptoCover

@Dao
interface CryptoCoverDao {
    @Query("SELECT * FROM CryptoCover")
    fun getAll(): List<CryptoCover>

    @Query("SELECT * FROM CryptoCover WHERE id = :id LIMIT 1")
    fun get(id: String): CryptoCover?

    @Query("DELETE FROM CryptoCover WHERE id = :id")
    fun delete(id: String)

    @Query("DELETE FROM CryptoCover")
    fun clear()

    @Insert
    fun  insert(item: CryptoCover)

    @Update
    fun update(item: CryptoCover)

    @Delete
    fun delete(item: CryptoCover)
}
