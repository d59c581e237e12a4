/*
 * Room entity for a named subscription keyed by id, with optional activation and expiry times.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class SubscriptionInfo(
        @PrimaryKey var id: String,
        var name: String,
        var activationDate: Long? = null,
        var expiredDate: Long? = null
)
