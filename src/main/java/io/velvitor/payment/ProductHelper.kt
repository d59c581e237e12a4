/*
 * Builds a product list in three chained asynchronous steps. load fetches products from the
 * server, loadDetails asks the billing manager for details of their ids, and loadPurchased
 * attaches the purchases before the listener gets the map. Each step starts only from the previous
 * step's success callback, and an error at any step goes to listener.onError and ends the chain.
 * Keys are product ids, and LinkedHashMap keeps entries in the order the items arrive.
 */
package io.velvitor.payment

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import io.velvitor.R
import io.velvitor.billing.BillingManager
import io.velvitor.billing.PurchaseData
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.FirebaseTransportService.ProductType
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.Product
import java.io.Serializable

class ProductHelper(val context: Context,
                    private val billingManager: BillingManager,
                    val listener: ICompleteListener) {

    companion object {
        /**
         * Pairs a server product with its billing details and its matching purchase, which stays
         * null when none is found; productDetail must be set before it is read, and loadDetails
         * sets it on every entry it passes on.
         */
        open class SkuData(var product: Product) : Serializable {
            lateinit var productDetail: PurchaseData
            var purchase: Purchase? = null
        }

        interface ICompleteListener {
            fun onComplete(data: Map<String, SkuData>, productType: ProductType)
            fun onError(message: String)
        }
    }

    fun load(@BillingClient.SkuType skuType: String, productType: ProductType) {
        FirebaseTransportService.requestSkus(context, productType, object : TransportService.DataCallbackAsync<ArrayList<Product>>{
            override fun onDataReceived(result: ArrayList<Product>) {
                val skuData = LinkedHashMap<String, SkuData>(result.size)
                result.forEach { product ->
                    product.productId?.let {
                        skuData[it] = SkuData(product)
                    }
                }
                loadDetails(skuType, skuData, productType)
            }

            override fun onError(message: String) {
                error(message)
            }
        })
    }

    private fun loadDetails(skuType: String, skuData: Map<String, SkuData>, productType: ProductType) {
        billingManager.querySkuDetailsAsync(skuType, skuData.keys.toList(), object : BillingManager.ICompleteListener<List<PurchaseData>> {
            override fun onComplete(items: List<PurchaseData>) {
                val data = LinkedHashMap<String, SkuData>()
                // Only ids that the billing manager returned and the server also listed are kept,
                // so a product with no billing details is left out of the result.
                items.forEach { purchaseData ->
                    if (skuData.containsKey(purchaseData.productId)) {
                        skuData[purchaseData.productId]?.productDetail = purchaseData
                        skuData[purchaseData.productId]?.let { sku ->
                            data[purchaseData.productId] = sku
                        }
                    }
                }
                loadPurchased(skuType, data, productType)
            }

            override fun onError(message: String) {
                error(message)
            }
        })
    }

    private fun loadPurchased(@BillingClient.SkuType skuType: String, skuData: Map<String, SkuData>, productType: ProductType) {
        billingManager.queryPurchasedSku(skuType, object : BillingManager.ICompleteListener<List<Purchase>> {
            override fun onComplete(items: List<Purchase>) {
                items.forEach { purchase ->
                    if (skuData.containsKey(purchase.sku)) {
                        // Purchases for skus that are not in the map are ignored.
                        skuData[purchase.sku]?.purchase = purchase
                    }
                }
                listener.onComplete(skuData, productType)
            }

            override fun onError(message: String) {
                error(message)
            }
        })
    }

    private fun error(error: String?) {
        // Falls back to the sku_not_available text when the message is null.
        listener.onError(error ?: context.getString(R.string.sku_not_available))
    }
}
