/*
 * Room database holding the server and product cache tables; Room generates the implementation
 * behind the two DAO accessors.
 */
package io.velvitor.persistence.room.database

import androidx.room.Database
import androidx.room.RoomDatabase

import io.velvitor.persistence.room.dao.CachedProductDao
import io.velvitor.persistence.room.dao.CachedServerDao
import io.velvitor.persistence.room.entity.CachedProduct
import io.velvitor.persistence.room.entity.CachedServer

/**
 * Changing either entity's schema needs a higher version and a migration, or Room fails on open.
 */
@Database(entities = [CachedServer::class, CachedProduct::class], version = 1)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun cachedServerDao(): CachedServerDao
    abstract fun cachedProductDao(): CachedProductDao
}
