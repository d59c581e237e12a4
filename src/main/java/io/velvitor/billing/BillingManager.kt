/*
 * Wraps a Play Billing client so callers can query purchases, fetch product details, launch
 * purchase or replacement flows and consume tokens without managing the connection. Each public
 * operation packs its work into a Runnable for startServiceConnectionIfNeeded, which runs it right
 * away on a ready client or after a successful setup, and otherwise reports the setup code.
 * Results of launched flows arrive through the constructor's PurchasesUpdatedListener. A null
 * context, or a call to remove, leaves billingClient null, and the query, flow and consume calls
 * then do nothing.
 */
package io.velvitor.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

class BillingManager(context: Context?, listener: PurchasesUpdatedListener) {
    private val TAG = "BillingManager"
    /**
     * Null when no context was given or after remove; the null check in
     * startServiceConnectionIfNeeded guards the !! uses in the Runnables below.
     */
    internal var billingClient: BillingClient? = null
    /**
     * Prefix for setup failures: the response code is appended as text, so a code of 3 gives this
     * string followed by "3". It is empty when context is null.
     */
    private var ERROR_CODE: String
    internal var RESPONSE_CODE: String

    interface IErrorListener {
        fun onError(message: String)
    }

    /**
     * Extends IErrorListener so one object can be both the success target and the error route of
     * startServiceConnectionIfNeeded.
     */
    interface ICompleteListener<in T> : IErrorListener {
        fun onComplete(result: T)
    }

    init {
        if (context == null) {
            ERROR_CODE = ""
            RESPONSE_CODE = ""
        } else {
            ERROR_CODE = context.getString(R.string.error_code)
            RESPONSE_CODE = context.getString(R.string.response_code)
            billingClient = BillingClient.newBuilder(context).setListener(listener).build()
        }
    }

    /**
     * Ends the billing connection and releases the client.
     */
    fun remove() {
        billingClient!!.endConnection()
        billingClient = null
    }

    /**
     * Start a connection to the in-app billing service.
     *
     * @param executeOnSuccess 成功的回调
     * @param listener         错误的回调
     */
    private fun startServiceConnectionIfNeeded(executeOnSuccess: Runnable?, listener: IErrorListener) {
        // Without a client, the work and the error listener are both dropped with no callback.
        if (billingClient == null) return
        if (billingClient!!.isReady) {
            executeOnSuccess?.run()
        } else {
            // The Runnable runs only when setup reports OK. A later disconnection is only logged,
            // so the connection is restarted only when a later call finds the client not ready.
            billingClient!!.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(@BillingClient.BillingResponse billingResponse: Int) {
                    if (billingResponse == BillingClient.BillingResponse.OK) {
                        executeOnSuccess?.run()
                    } else {
                        listener.onError(ERROR_CODE + billingResponse.toString())
                    }
                }

                override fun onBillingServiceDisconnected() {
                    Log.w(TAG, "onBillingServiceDisconnected()")
                }
            })
        }
    }

    /**
     * 查询已经购买的商品
     *
     * @param listener 完成或错误的回调
     */
    fun queryPurchasedSku(type: String, listener: ICompleteListener<List<Purchase>>) {
        startServiceConnectionIfNeeded(Runnable { /** 查询  */
            val result = billingClient!!.queryPurchases(type)
            listener.onComplete(result.purchasesList)
        }, listener
        )
    }

    /**
     * 获取商品的详情
     *
     * @param type
     * @param skuIdList 商品id的集合
     * @param listener
     */
    fun querySkuDetailsAsync(type: String, skuIdList: List<String>, listener: ICompleteListener<List<PurchaseData>>) {
        startServiceConnectionIfNeeded(Runnable {
            val params = SkuDetailsParams.newBuilder().setSkusList(skuIdList).setType(type).build()
            billingClient!!.querySkuDetailsAsync(params) { responseCode, list ->
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // A successful response with no list is reported as an empty result, not an
                    // error.
                    if (list == null) {
                        listener.onComplete(ArrayList<PurchaseData>())
                        return@querySkuDetailsAsync
                    }
                    val launchList = ArrayList<PurchaseData>(list.size)
                    // Output follows the order of skuIdList, not the returned list. Ids without
                    // details are dropped, and a repeated id appears once per repetition. With
                    // skuIdList [a, b, c] and details for c and a, the result is [a, c].
                    for (skuId in skuIdList) {
                        for (skuDetails in list) {
                            if (skuDetails.sku == skuId) {
                                // PurchaseData's constructor throws for a sku type other than
                                // INAPP or SUBS, and that exception escapes this callback.
                                launchList.add(PurchaseData(skuDetails))
                                break
                            }
                        }
                    }
                    listener.onComplete(launchList)
                } else {
                    listener.onError(RESPONSE_CODE + responseCode.toString())
                }
            }
        }, listener
        )
    }

    /**
     * Start a purchase flow
     *
     * @param type
     * @param activity
     * @param productId 商品id
     */
    fun startPurchaseFlow(type: String, activity: Activity, productId: String) {
        startServiceConnectionIfNeeded(Runnable {
            // Setup failures are only logged; the purchase outcome goes to the constructor's
            // PurchasesUpdatedListener.
            val flowParams = BillingFlowParams.newBuilder().setSku(productId).setType(type).build()
            billingClient!!.launchBillingFlow(activity, flowParams)
        }, object : IErrorListener {
            override fun onError(message: String) {
                Log.w(TAG, message)
            }

        })
    }

    /**
     * 消耗品的二次购买，需要先消耗，再重新购买
     * 不再需要的商品的回收，
     *
     * @param purchaseToken
     * @param listener
     */
    fun consumeSku(purchaseToken: String, listener: ConsumeResponseListener) {
        // The consume result goes straight to the caller's listener. A setup failure only logs,
        // and that listener is never called.
        startServiceConnectionIfNeeded(Runnable { billingClient!!.consumeAsync(purchaseToken, listener) },
            object : IErrorListener {
                override fun onError(message: String) {
                    Log.w(TAG, message)
                }

            })
    }


    /**
     * 重新订阅，升级原有的套餐或订阅
     *
     * @param type                    订阅的类型 BillingClient.SkuType.INAPP | BillingClient.SkuType.SUBS
     * @param skuId                   需要升级或降级到的商品id,
     * @param oldSku                  当前应用中已经订阅的sku的id
     * @param replaceSkusProrationMode
     * @param activity                current activity
     */
    fun replaceSku(type: String, skuId: String, oldSku: String, replaceSkusProrationMode: Int, activity: Activity) {
        startServiceConnectionIfNeeded(Runnable {
            // Same as startPurchaseFlow, with oldSku and the proration mode naming the
            // subscription that skuId replaces.
            val flowParams = BillingFlowParams.newBuilder()
                .setSku(skuId)        // skuId-new
                .setType(type)
                .setOldSku(oldSku)    // skuId-current used
                .setReplaceSkusProrationMode(replaceSkusProrationMode).build()
            billingClient!!.launchBillingFlow(activity, flowParams)
        }, object : IErrorListener {
            override fun onError(message: String) {
                Log.w(TAG, message)
            }

        })
    }
}
