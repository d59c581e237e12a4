/*
 * Serializable transfer form of crypto cover settings and periods; the cryptoCover getter turns
 * its all-nullable fields into a CryptoCover persistence entity.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep

import io.velvitor.persistence.room.entity.CryptoCover

import java.io.Serializable

@Keep
class CryptoCoverData : Serializable {

    var orderId: String? = null

    var enabled: Boolean? = null

    var rateFix: Long? = null

    var rate: Long? = null

    var currency: String? = null

    var profit: Long? = null

    var coverStartDate: Long? = null

    var coverExpiredDate: Long? = null

    var periodCost: Long? = null

    var periodStartDate: Long? = null

    var periodExpiredDate: Long? = null

    var expectedProfit: Long? = null

    /**
     * Builds a new entity on each read. A missing orderId becomes "cover", enabled becomes false,
     * and rateFix and rate become 0, while the other fields pass through unchanged and may stay
     * null.
     */
    val cryptoCover: CryptoCover get() {
        return CryptoCover(orderId ?: "cover",
                enabled ?: false,
                rateFix ?: 0L,
                rate ?: 0L,
                currency,
                profit,
                coverStartDate,
                coverExpiredDate,
                periodCost,
                periodStartDate,
                periodExpiredDate,
                expectedProfit)
    }
}
