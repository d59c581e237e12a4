/*
 * Holds the main messenger Room database. The initialize method must run before any call to
 * database or getDatabase, or the lateinit access throws.
 */
package io.velvitor.persistence.room

import androidx.room.Room
import android.content.Context
import io.velvitor.persistence.room.database.MessengerDatabase

object DatabaseHolder {
    private const val DATABASE = "velvitor"
    @get:JvmName("database")
    lateinit var database: MessengerDatabase

    fun getDatabase(): MessengerDatabase = database

    fun initialize(context: Context) {
        // A repeat call keeps the first instance and ignores the new context.
        if (!::database.isInitialized) {
            database = Room.databaseBuilder(context,
                    MessengerDatabase::class.java, DATABASE)
                    .build()
        }
    }
}
