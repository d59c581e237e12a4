/*
 * Lazily builds and caches two separate Room databases, one for VNN applications and one for
 * cached data, each on its first getter call. Both use destructive migration, so their contents
 * count as rebuildable.
 */
package io.velvitor.persistence.room

import androidx.room.Room
import android.content.Context
import io.velvitor.persistence.room.database.CacheDatabase
import io.velvitor.persistence.room.database.VnnApplicationsDatabase

object VnnSettingsDatabaseHolder {
    private var vnnAppDatabase: VnnApplicationsDatabase? = null
    private var cacheDatabase: CacheDatabase? = null

    private const val VNN_APP_DATABASE = "VnnAppDatabase"
    private const val CACHE_DATABASE = "CacheDatabase"

    /**
     * The throw branch is reached only if the init call returns null.
     */
    fun getVnnApplicationsDatabase(context: Context): VnnApplicationsDatabase =
            vnnAppDatabase ?: initVnnApplicationsDatabase(context)
            ?: throw IllegalStateException("Database not initialized.")

    fun getCacheDatabase(context: Context): CacheDatabase =
            cacheDatabase ?: initCacheDatabase(context)
            ?: throw IllegalStateException("Database not initialized.")

    private fun initVnnApplicationsDatabase(context: Context): VnnApplicationsDatabase? {
        vnnAppDatabase = Room.databaseBuilder(context,
                VnnApplicationsDatabase::class.java, VNN_APP_DATABASE)
                .fallbackToDestructiveMigration()
                .build()
        return vnnAppDatabase
    }

    private fun initCacheDatabase(context: Context): CacheDatabase? {
        cacheDatabase = Room.databaseBuilder(context,
                CacheDatabase::class.java, CACHE_DATABASE)
                .fallbackToDestructiveMigration()
                .build()
        return cacheDatabase
    }
}
