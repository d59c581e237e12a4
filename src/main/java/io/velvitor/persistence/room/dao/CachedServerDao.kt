/*
 * Room DAO reading cached server records by region.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.room.entity.CachedServer

@Dao
interface CachedServerDao : ICrudDao<CachedServer> {
    /**
     * readTransient ignores age, while read returns a row only if its changeDate, taken as
     * milliseconds, lies within the last 86400 seconds of the current time.
     */
    @Query("SELECT * FROM CachedServer WHERE region = :region")
    fun readTransient(region: String): CachedServer?

    @Query("SELECT * FROM CachedServer WHERE region = :region and changeDate/1000 > strftime('%s', CURRENT_TIMESTAMP) - 86400 LIMIT 1")
    override fun read(region: String): CachedServer?
}
