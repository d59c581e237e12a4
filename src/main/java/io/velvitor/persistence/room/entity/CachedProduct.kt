package io.velvitor.persistence.room.entity

import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey
import java.io.Serializable

@Entity
data class CachedProduct(
        @PrimaryKey
        var productId: String,
        var type: String,
        var price: Long = 0L
): Serializable
