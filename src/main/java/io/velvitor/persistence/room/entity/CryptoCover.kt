/*
 * Room entity for one row keyed by a string id. It holds an enabled flag that defaults to false
 * and two Long values that default to zero. The remaining currency, profit, cost and date-named
 * fields are nullable and start as null.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class CryptoCover(
        @PrimaryKey
        var id: String,
        var enabled: Boolean = false,
        var rateFix: Long = 0L,
        var rate: Long = 0L,
        var currency: String? = null,
        var profit: Long? = null,
        var coverStartDate: Long? = null,
        var coverExpiredDate: Long? = null,
        var periodCost: Long? = null,
        var periodStartDate: Long? = null,
        var periodExpiredDate: Long? = null,
        var expectedProfit: Long? = null
)
