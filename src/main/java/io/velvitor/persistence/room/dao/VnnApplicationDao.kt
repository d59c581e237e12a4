package io.velvitor.persistence.room.dao

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update

import io.velvitor.persistence.room.entity.VnnApplication

@Dao
interface VnnApplicationDao {
    @Insert
    fun insert(vnnApplication: VnnApplication)

    @Update
    fun update(vnnApplication: VnnApplication)

    @Delete
    fun delete(vnnApplication: VnnApplication)

    @Query("SELECT * FROM VnnApplication")
    fun getAll(): List<VnnApplication>
}
