/*
 * Room entity holding one optional string x, keyed by uid.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class PrivateKeyRecord(
        @PrimaryKey
        var uid: String,
        var x: String? = null
)
