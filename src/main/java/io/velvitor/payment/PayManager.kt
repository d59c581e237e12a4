/*
 * Coordinates an activity's purchase flow across several payment methods: Play billing, a coin
 * wallet intent, an external payment page and free orders. An order request takes a
 * single-operation lock, fetches a public key through PKIService, and hands the result to
 * callbacks. Those callbacks come back through runPurchase, onPurchaseRequest and
 * startProcessOrder, which route by order type and PurchaseType. Every branch that ends the flow
 * must call onOperationProcessFinished so that both the lock and the PayManagerViewModel flag are
 * released. Instances must come from getInstance, because the lateinit collaborators are only set
 * in onPostCreate.
 */
package io.velvitor.payment

import androidx.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.appcompat.app.AlertDialog
import android.widget.Toast

import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value

import io.velvitor.R
import io.velvitor.SIGN_IN
import io.velvitor.billing.BillingManager
import io.velvitor.fragment.messenger.dialog.OrderDialog
import io.velvitor.fragment.payment.viewmodel.PayManagerViewModel
import io.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import io.velvitor.payment.viewmodel.MfcFixPriceViewModel
import io.velvitor.payment.viewmodel.SkuDataViewModel
import io.velvitor.security.service.PKIService
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.entity.OrderResponse

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class PayManager(val activity: FragmentActivity) {
    private val PAYMENT_URL = "https://pay.payments.example/?orderId="
    internal lateinit var billingManager: BillingManager
    internal var context: Context = activity.applicationContext
    private lateinit var googleSignInAccountViewModel: GoogleSignInAccountViewModel
    internal lateinit var googleSignInManager: GoogleSignInManager
    private lateinit var mfcFixPrice: MfcFixPriceViewModel
    internal var orderId: String? = null
    internal lateinit var productHelper: ProductHelper
    private var productId: String? = null
    /**
     * Lock for one payment operation at a time; getAndSet(true) acquires it, and only
     * onOperationProcessFinished clears it.
     */
    private val operationInProgress = AtomicBoolean(false)
    internal var purchaseType: PurchaseType? = null
    private lateinit var skuDataViewModel: SkuDataViewModel

    /**
     * ViewModels are fetched with the activity as scope, so the LiveData written here is shared
     * with any fragment of the same activity. The ProductHelper listener routes each loaded SKU
     * map to the LiveData for its product type. Other product types are ignored.
     */
    private fun onPostCreate(): PayManager {
        this.googleSignInAccountViewModel = ViewModelProviders.of(this.activity).get(GoogleSignInAccountViewModel::class.java)
        this.skuDataViewModel = ViewModelProviders.of(this.activity).get(SkuDataViewModel::class.java)
        this.mfcFixPrice = ViewModelProviders.of(this.activity).get(MfcFixPriceViewModel::class.java)
        this.billingManager = BillingManager(this.context, PayManagerOnPostCreateClosure(this))
        this.productHelper = ProductHelper(this.context, this.billingManager, object : ProductHelper.Companion.ICompleteListener {
            override fun onComplete(data: Map<String, ProductHelper.Companion.SkuData>, productType: FirebaseTransportService.ProductType) {
                val skuDataViewModel = ViewModelProviders.of(activity).get(SkuDataViewModel::class.java)
                when (productType) {
                    FirebaseTransportService.ProductType.STORE -> {
                        skuDataViewModel.skuDataPayPlay.value = data
                    }
                    FirebaseTransportService.ProductType.COIN -> {
                        skuDataViewModel.skuDataCoin.value = data
                    }
                    FirebaseTransportService.ProductType.AGREEMENT -> {
                        skuDataViewModel.skuDataCover.value = data
                    }
                    else -> {}
                }
            }

            override fun onError(message: String) {
            }
        })
        this.googleSignInManager = GoogleSignInManager(this.context)
        return this
    }

    /**
     * Requires the activity to implement IPayPlayUiEvent; otherwise the cast throws
     * ClassCastException.
     */
    internal fun showAlert(title: String, message: String): AlertDialog {
        return (this.activity as IPayPlayUiEvent).showAlertDialog(title, message)
    }

    private fun isConnected(): Boolean {
        // A null activeNetworkInfo means there is no active network, so the check treats it as
        // offline.
        val networkInfo = (this.activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
        return networkInfo != null && networkInfo.isConnected
    }

    private fun checkConnection(): Boolean {
        if (isConnected()) {
            return true
        }
        showAlert(this.context.getString(R.string.notwork_disable_title), this.context.getString(R.string.network_disable_message))
        return false
    }

    /**
     * Opens a coin-wallet URI for the address, with the integer amount rendered as a plain decimal
     * string through the coin's Value parameters. It then releases the operation lock without
     * waiting for the wallet's result.
     */
    internal fun startCoinPay(amount: Long, address: String, isPriceChangeable: Boolean) {
        val intent = Intent(Intent.ACTION_VIEW)

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("isPrice\u0421hangeable", isPriceChangeable)

        intent.setData(Uri.parse("mfcoin:" + address + "?amount=" + Value.valueOf(MfcoinMain.get(), amount).toPlainString() + "&label="))
        this.context.startActivity(intent)
        onOperationProcessFinished()
    }


    /**
     * The first caller wins the lock; a concurrent request only shows a toast. productId is
     * remembered so that onPurchaseRequest for the same product can pass its own lock check.
     */
    fun onOrderRequest(skuType: String, productId: String, localizedName: String, purchaseType: PurchaseType, price: Long, currencyCode: String, showOrder: Boolean, token: String = "") {
        if (this.operationInProgress.getAndSet(true)) {
            Toast.makeText(this.context, this.context.getString(R.string.paymentProcessed), Toast.LENGTH_SHORT).show()
            return
        }
        this.productId = productId
        PKIService.getPublicKey(this.context, OrderRequestCallback(this, purchaseType, productId, localizedName, price, currencyCode, token, showOrder, skuType))

    }


    /**
     * Free orders, and orders with no dialog or no orderId, go straight to onPurchaseRequest.
     * Otherwise the OrderDialog receives the order and routing arguments in its bundle and drives
     * the next step itself.
     */
    internal fun runPurchase(showOrder: Boolean, order: OrderResponse, purchaseType: PurchaseType, skuType: String, productId: String) {
        if (order.type == OrderResponse.Type.FREE) {
            onPurchaseRequest(skuType, productId, purchaseType, order)
        } else if (!showOrder || order.orderId == null) {
            onPurchaseRequest(skuType, productId, purchaseType, order)
        } else {
            this.orderId = order.orderId
            val orderDialog = OrderDialog()
            val bundle = Bundle()
            bundle.putSerializable("order", order)
            bundle.putSerializable("purchaseType", purchaseType)
            bundle.putString("skuType", skuType)
            bundle.putString("productId", productId)
            orderDialog.arguments = bundle
            if (!orderDialog.isAdded) {
                orderDialog.show(this.activity.supportFragmentManager, "orderDialogTag")
            }
        }
    }

    private fun processMfcOrCoverPeriod(order: OrderResponse) {
        // A missing amount is sent as 0. Without an address, the lock is released only when the
        // error alert is dismissed.
        if (order.walletAddress != null) {
            startCoinPay(order.amount ?: 0L, order.walletAddress!!, false)
            onOperationProcessFinished()
            return
        }
        showAlert(this.context.getString(R.string.error), this.context.getString(R.string.wallet_address_not_provided))
                .setOnDismissListener { onOperationProcessFinished() }
    }

    fun onPurchaseRequest(skuType: String, productId: String, purchaseType: PurchaseType, order: OrderResponse) {
        // getAndSet always leaves the lock held. The request proceeds if the lock was free, or if
        // it was already held for the product stored by onOrderRequest. This lets the order flow
        // continue under its own lock.
        if (!this.operationInProgress.getAndSet(true) || this.productId == productId) {
            PKIService.getPublicKey(this.context, OrderPaymentCallback(this, order, skuType, productId, purchaseType))
            return
        }
        Toast.makeText(this.context, this.context.getString(R.string.paymentProcessed), Toast.LENGTH_SHORT).show()
    }



    fun startProcessOrder(skuType: String, productId: String, purchaseType: PurchaseType, order: OrderResponse) {
        // The order of the checks matters. FREE wins over any PurchaseType. MFC and COVER_PERIOD
        // both go to the wallet. COVER opens the external payment page for the orderId. Any other
        // type uses Play billing, but only when no billing purchase is pending in
        // this.purchaseType; otherwise the lock is just released.
        if (order.type == OrderResponse.Type.FREE) {
            onCertificateRequest(order.orderId, productId)
        } else if (purchaseType == PurchaseType.MFC) {
            processMfcOrCoverPeriod(order)
        } else if (purchaseType == PurchaseType.COVER) {
            val uri = Uri.parse(this.PAYMENT_URL + order.orderId)
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            this.context.startActivity(intent)
            onOperationProcessFinished()
        } else if (purchaseType == PurchaseType.COVER_PERIOD) {
            processMfcOrCoverPeriod(order)
        } else if (this.purchaseType == null) {
            if (!checkConnection()) {
                onOperationProcessFinished()
                return
            }
            // Recorded before the billing flow starts; this method never clears it, so while it is
            // non-null later billing attempts fall into the else branch below.
            this.purchaseType = purchaseType
            this.billingManager.startPurchaseFlow(skuType, this.activity, productId)
        } else {
            onOperationProcessFinished()
        }
    }

    fun onCertificateRequest(orderId: String?, token: String?) {
        // Offline requests release the lock immediately instead of leaving it held.
        if (!checkConnection()) {
            onOperationProcessFinished()
        } else {
            PKIService.getPublicKey(this.context, PayManagerOnCertificateRequestClosure(this, orderId, token))
        }
    }

    fun signIn() {
        if (checkConnection()) {
            val signedIn = this.googleSignInManager.signedIn
            // A valid, unexpired account is signed out and the ViewModel receives signedIn as read
            // after signOut. Only a missing or expired account leads to a fresh sign-in.
            if (signedIn != null && !signedIn.isExpired) {
                this.googleSignInManager.signOut()
                this.googleSignInAccountViewModel.account.value = this.googleSignInManager.signedIn
                return
            }
            this.googleSignInManager.signOut()
            // The new sign-in starts one second after signOut, on a single-thread scheduled pool
            // created for this call.
            Executors.newScheduledThreadPool(1).schedule(Runnable {
                this@PayManager.googleSignInManager.signIn(this@PayManager.activity, SIGN_IN)
            }, 1, TimeUnit.SECONDS)
        }
    }

    fun onDestroy() {
        this.billingManager.remove()
    }

    fun onOperationProcessFinished() {
        this.operationInProgress.set(false)
        // Mirrors the released lock into the shared ViewModel so observers can update the UI.
        ViewModelProviders.of(this.activity).get(PayManagerViewModel::class.java).operationInProgress.value = false
    }

    fun onPurchaseCancel(orderId: String, function: () -> Unit) {
        // The function is passed to CancelOrderCallback together with the orderId once the public
        // key is available.
        PKIService.getPublicKey(this.context, CancelOrderCallback(this, function, orderId))
    }

    companion object {
        fun getInstance(activity: FragmentActivity): PayManager {
            return PayManager(activity).onPostCreate()
        }

        /**
         * Writes pfx, then left-pads v with zeros to dgt digits. pad starts at dgt-1 and loses one
         * for each digit beyond the first. Example: dgt 3 and v 42 gives "042", and v 5 gives
         * "005". Wider values such as 1234 are written in full, not truncated.
         */
        private fun append(tgt: StringBuilder, pfx: String, dgt: Int, v: Long) {
            tgt.append(pfx)
            if (dgt > 1) {
                var pad = dgt - 1
                var tmp = v
                while (tmp > 9 && pad > 0) {
                    pad--
                    tmp /= 10
                }
                var i = 0
                while (i < pad) {
                    tgt.append('0')
                    i++
                }
            }
            tgt.append(v)
        }

        /**
         * Renders a duration as days, hours, minutes and seconds, dropping leftover milliseconds.
         * Example: 90061000 gives "001 01:01:01". A negative input puts "-" before the days field
         * only.
         */
        internal fun formatMillis(millis: Long): String {
            val buf = StringBuilder(20)
            var millis = millis
            var pfx: String
            if (millis < 0) {
                pfx = "-"
                millis = -millis
            } else {
                pfx = ""
            }
            val DAY = 3600 * 24 * 1000
            val HOUR = 3600 * 1000
            val MINUTE = 60 * 1000
            append(buf, pfx, 3, millis / DAY.toLong())
            millis %= DAY.toLong()
            append(buf, " ", 2, millis / HOUR)
            millis %= HOUR.toLong()
            append(buf, ":", 2, millis / MINUTE)
            millis %= MINUTE.toLong()
            append(buf, ":", 2, millis / 1000)
            return buf.toString()
        }
    }
}
