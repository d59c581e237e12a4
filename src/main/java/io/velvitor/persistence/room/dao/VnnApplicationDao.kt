/*
 * Room DAO for VnnApplication rows: synchronous entity inserts, updates and deletes, plus a full
 * listing.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.VnnApplication

@Dao
interface VnnApplicationDao : IReadAllDao<VnnApplication> {
    /**
     * With the default ABORT strategy, inserting an existing primary key throws.
     */
    @Insert
    fun insert(vnnApplication: VnnApplication)

    @Update
    fun update(vnnApplication: VnnApplication)

    @Delete
    fun delete(vnnApplication: VnnApplication)

    @Query("SELECT * FROM VnnApplication")
    override fun getAll(): List<VnnApplication>
}
