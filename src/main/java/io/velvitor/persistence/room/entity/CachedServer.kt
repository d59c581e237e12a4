/*
 * Room row keeping one host and port per region; changeDate defaults to the construction time in
 * milliseconds.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CachedServer(
        @PrimaryKey
        val region: String,
        val host: String,
        val port: Int,
        val changeDate: Long = System.currentTimeMillis()
)
