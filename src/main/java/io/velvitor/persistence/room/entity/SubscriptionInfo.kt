package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity
data class SubscriptionInfo(
        @PrimaryKey var id: String,
        var name: String,
        var activationDate: Long? = null,
        var expiredDate: Long? = null
)
