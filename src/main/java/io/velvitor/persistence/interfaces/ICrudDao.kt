/*
 * Declares generic insert, update, delete and lookup by string id for Room DAOs over T.
 */
package io.velvitor.persistence.interfaces

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface ICrudDao<T> {
    /**
     * A row whose key already exists is overwritten instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: T)
    @Update
    fun update(item: T)
    @Delete
    fun delete(item: T)
    fun read(uid: String): T?
}
