package io.velvitor.persistence.interfaces

import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Update

interface ICrudDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: T)
    @Update
    fun update(item: T)
    @Delete
    fun delete(item: T)
    fun read(uid: String): T?
}
