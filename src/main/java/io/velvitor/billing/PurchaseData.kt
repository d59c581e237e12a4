/*
 * Holds a product's details copied from a SkuDetails, plus a display title with any trailing
 * parenthesised group removed. The constructor maps the type string through Type.parse, copies the
 * fields, and only then derives displayTitle, because makeDisplayTitle reads title.
 */
package io.velvitor.billing

import android.text.TextUtils
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetails
import java.io.Serializable

/**
 * 商品数据
 */
class PurchaseData : Serializable {
    enum class Type(val code: String) {
        INN_APP(BillingClient.SkuType.INAPP),
        SUBSCRIPTION(BillingClient.SkuType.SUBS); // 订阅

        companion object {
            /**
             * Any string other than the INAPP or SUBS code throws, which aborts construction.
             */
            fun parse(data: String): Type {
                return when (data) {
                    BillingClient.SkuType.INAPP -> INN_APP
                    BillingClient.SkuType.SUBS -> SUBSCRIPTION
                    else -> throw RuntimeException("Unknown purchase type: $data")
                }
            }
        }
    }

    var type: Type = Type.INN_APP
    var productId: String = ""
    var title: String = ""
    var description: String = ""
    /**
     * 含本地货币代码的字符串表示形式的格式化价格
     */
    var price: String = ""
    /** 货币代码。对应于ISO 4217中的货币代码  */
    var priceCurrencyCode: String = ""
    /** 以微为单位的商品价格  */
    var priceAmountMicros: Long = 0 // 64bit

    /** productName  */
    var displayTitle: String = ""

    /**
     * 从SkuDetails 的基本信息

     * @param skuDetails
     */
    constructor(skuDetails: SkuDetails) {
        type = Type.parse(skuDetails.type)
        productId = skuDetails.sku
        title = skuDetails.title
        description = skuDetails.description
        price = skuDetails.price
        priceCurrencyCode = skuDetails.priceCurrencyCode
        priceAmountMicros = skuDetails.priceAmountMicros

        displayTitle = makeDisplayTitle()
    }

    /**
     * title末尾含有括号内容时，在与之匹配的左括号处截取。
     * @return display productTitle
     */
    private fun makeDisplayTitle(): String {
        if (TextUtils.isEmpty(title)) return ""
        var lb = -1 // left bracket index (
        run {
            val titleArr = title.toCharArray()
            var rbCount = 0 // number of right bracket )
            var lbCount = 0
            // Scans from the end, counting brackets, and stops at the first point where the counts
            // match. For "Gold Pack (Extra (Big))" they first match at the outer '(', giving "Gold
            // Pack". A title that doesn't end in ')' matches at once with zero brackets and is
            // kept whole.
            for (i in titleArr.indices.reversed()) {
                if (titleArr[i] == ')') {
                    rbCount++
                } else if (titleArr[i] == '(') {
                    lbCount++
                }
                if (lbCount == rbCount) {
                    // only a balanced trailing bracket group gives a cut position
                    if (rbCount > 0) {
                        lb = i
                    }
                    break
                }
            }
        }
        // Also reached when the ')' never balance, as in "Pack b)".
        if (lb == -1) {
            return title
        }
        // trim the white spaces at both ends
        val newTitle = title.substring(0, lb)
        // Every character up to the space is trimmed, so a title that is only a bracket group,
        // like "(Bonus)", becomes empty.
        return newTitle.trim { it <= ' ' }
    }
}
