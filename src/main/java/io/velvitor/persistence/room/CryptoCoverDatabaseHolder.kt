/*
 * Keeps one lazily built Room database for the crypto cover record and runs every read and write
 * on an Anko background thread through doAsync. The set method clears the table before inserting,
 * so it leaves a single row, and get reads only the first row. Results reach callers through
 * IDataListener rather than as return values.
 */
package io.velvitor.persistence.room

import androidx.room.Room
import android.content.Context
import io.velvitor.persistence.room.database.CryptoCoverDatabase
import io.velvitor.persistence.room.entity.CryptoCover
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

object CryptoCoverDatabaseHolder {
    private var database: CryptoCoverDatabase? = null
    private const val DATABASE = "CryptoCoverDatabase"

    /**
     * Synchronized so that background blocks started at the same time cannot each build their own
     * database instance.
     */
    @Synchronized
    fun getDatabase(context: Context): CryptoCoverDatabase =
            database ?: init(context)
            ?: throw IllegalStateException("Database not initialized.")

    private fun init(context: Context): CryptoCoverDatabase? {
        database = Room.databaseBuilder(context,
                CryptoCoverDatabase::class.java, DATABASE)
                .build()
        return database
    }

    fun set(data: CryptoCover, context: Context) {
        doAsync {
            getDatabase(context)
                    .cryptoCoverDao().clear()
            getDatabase(context)
                    .cryptoCoverDao().insert(data)
        }
    }

    fun get(context: Context, listener: IDataListener) {
        doAsync {
            // firstOrNull means an empty table gives the listener null instead of throwing.
            val data = getDatabase(context).cryptoCoverDao()
                    .getAll().firstOrNull()
            onComplete { listener.onResult(data) }
        }
    }

    fun disable(context: Context) {
        doAsync {
            // Each row goes through set, which clears the table before its insert.
            getDatabase(context).cryptoCoverDao().getAll().forEach {
                it.enabled = false
                set(it, context)
            }
        }
    }

    fun deleteAll(context: Context) {
        doAsync {
            getDatabase(context).subscriptionInfoDao().deleteAll()
        }
    }

    interface IDataListener {
        fun onResult(data: CryptoCover?)
    }
}
