/*
 * Room row caching a product's type and price by id; Serializable, so it can go through Java
 * serialization.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

@Entity
data class CachedProduct(
        @PrimaryKey
        var productId: String,
        var type: String,
        var price: Long = 0L
): Serializable
