/*
 * Billing purchase-update listener whose callback does nothing, for places that require a listener
 * but handle no updates.
 */
package io.velvitor.fragment.payment

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

object NoOpPurchasesUpdatedListener : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // Purchase updates are ignored
    }
}
