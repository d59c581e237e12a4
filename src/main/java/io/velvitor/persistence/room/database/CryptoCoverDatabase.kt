/*
 * Room database holding the crypto cover and subscription info tables, exposing a generated DAO
 * for each.
 */
package io.velvitor.persistence.room.database

import androidx.room.Database
import androidx.room.RoomDatabase

import io.velvitor.persistence.room.dao.CryptoCoverDao
import io.velvitor.persistence.room.dao.SubscriptionInfoDao
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.persistence.room.entity.SubscriptionInfo

/**
 * Schema changes to either entity need a higher version and a migration.
 */
@Database(entities = [CryptoCover::class, SubscriptionInfo::class], version = 1)
abstract class CryptoCoverDatabase : RoomDatabase() {
    abstract fun cryptoCoverDao(): CryptoCoverDao
    abstract fun subscriptionInfoDao(): SubscriptionInfoDao
}
