package io.velvitor.transport.entity

import android.support.annotation.Keep
import java.io.Serializable

@Keep
class Product : Serializable {
    var productId: String? = null
    var price: Long? = 0
}
