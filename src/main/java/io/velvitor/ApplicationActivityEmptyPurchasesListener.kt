/*
 * A billing purchases-update listener that ignores every response code and purchase list, kept as
 * one shared object.
 */
package io.velvitor

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

internal object ApplicationActivityEmptyPurchasesListener: PurchasesUpdatedListener {
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
    }
}
