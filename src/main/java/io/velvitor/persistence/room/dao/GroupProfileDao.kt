/*
 * Room DAO for group profiles, supplying the SQL for the shared read contracts.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.GroupProfile

@Dao
interface GroupProfileDao : ICrudDao<GroupProfile>, IReadAllDao<GroupProfile> {
    @Query("SELECT * FROM GroupProfile")
    override fun getAll(): List<GroupProfile>

    /**
     * Returns null when no profile has this uid.
     */
    @Query("SELECT * FROM GroupProfile WHERE uid = :uid LIMIT 1")
    override fun read(uid: String): GroupProfile?
}
