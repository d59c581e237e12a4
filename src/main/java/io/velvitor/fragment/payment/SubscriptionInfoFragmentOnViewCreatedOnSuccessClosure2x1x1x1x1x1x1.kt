package io.velvitor.fragment.payment

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener

object SubscriptionInfoFragmentOnViewCreatedOnSuccessClosure2x1x1x1x1x1x1 : PurchasesUpdatedListener {
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        // Purchase updates are ignored
    }
}
