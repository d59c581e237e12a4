/*
 * Holds an order record as a Serializable bean whose fields all start null, so any value the
 * sender leaves out stays null; the nested enums list the allowed order states and order kinds.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class OrderResponse : Serializable {
    var orderId: String? = null
    var amount: Long? = null
    var coinAmount: Long? = null
    var billing: Long? = null
    var rate: Long? = null
    var title: String? = null
    var currency: String? = null
    var walletAddress: String? = null
    var expired: Long? = null
    var status: Status? = null
    var type: Type? = null

    enum class Status {
        NEW,
        PROCESS,
        AWAIT_CONFIRM,
        CANCEL,
        PAYED,
        DECLINE,
        TIME_OUT,
        EXPIRED
    }

    enum class Type {
        GOOGLE_PLAY,
        MFC,
        COVER,
        COVER_PERIOD,
        REFUND,
        FREE
    }
}
