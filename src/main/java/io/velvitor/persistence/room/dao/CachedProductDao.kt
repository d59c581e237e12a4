/*
 * Room DAO for cached products, keyed by productId and grouped by a type string so one type can be
 * listed or cleared without touching the others.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.CachedProduct

@Dao
interface CachedProductDao : ICrudDao<CachedProduct>, IReadAllDao<CachedProduct> {
    @Query("SELECT * FROM CachedProduct")
    override fun getAll(): List<CachedProduct>

    @Query("SELECT * FROM CachedProduct WHERE productId = :productId LIMIT 1")
    override fun read(productId: String): CachedProduct?

    @Query("SELECT * FROM CachedProduct WHERE type = :type")
    fun getAll(type: String): List<CachedProduct>

    /**
     * Deletes every row of this type; rows of other types stay.
     */
    @Query("DELETE FROM CachedProduct WHERE type = :type")
    fun clear(type: String)
}
