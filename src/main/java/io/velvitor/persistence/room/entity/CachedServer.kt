package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class CachedServer(
        @PrimaryKey
        val region: String,
        val host: String,
        val port: Int,
        val changeDate: Long = System.currentTimeMillis()
)
