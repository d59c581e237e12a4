/*
 * Room DAO for user profiles, supplying the SQL for the shared read contracts.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Query

import io.velvitor.persistence.interfaces.ICrudDao
import io.velvitor.persistence.interfaces.IReadAllDao
import io.velvitor.persistence.room.entity.UserProfile

@Dao
interface UserProfileDao : ICrudDao<UserProfile>, IReadAllDao<UserProfile> {

    @Query("SELECT * FROM UserProfile")
    override fun getAll(): List<UserProfile>

    /**
     * Returns null when no profile has this uid.
     */
    @Query("SELECT * FROM UserProfile WHERE uid = :uid LIMIT 1")
    override fun read(uid: String): UserProfile?
}
