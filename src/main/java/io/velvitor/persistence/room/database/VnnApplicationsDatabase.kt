/*
 * Room database with a single table of VnnApplication rows, reached through the generated DAO
 * accessor.
 */
package io.velvitor.persistence.room.database

import androidx.room.Database
import androidx.room.RoomDatabase

import io.velvitor.persistence.room.dao.VnnApplicationDao
import io.velvitor.persistence.room.entity.VnnApplication

@Database(entities = [VnnApplication::class], version = 1)
abstract class VnnApplicationsDatabase : RoomDatabase() {
    abstract fun vnnApplicationDao(): VnnApplicationDao
}
