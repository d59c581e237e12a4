package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class PrivateKeyRecord(
        @PrimaryKey
        var uid: String,
        var x: String? = null
)
