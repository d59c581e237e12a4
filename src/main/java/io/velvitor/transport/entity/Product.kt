/*
 * Serializable product record; price starts at 0, the id at null.
 */
package io.velvitor.transport.entity

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class Product : Serializable {
    var productId: String? = null
    var price: Long? = 0
}
