/*
 * Serializable subscription record of type, name, certificate, two dates and crypto cover data,
 * all null until set.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class SubscriptionResponse : Serializable {
    var type: String? = null
    var activationDate: Long? = null
    var expiredDate: Long? = null
    var name: String? = null
    var certificate: String? = null
    var cryptoCoverData: CryptoCoverData? = null
}
