/*
 * Handles the reply to a public-key request made before paying for an order. On success it sends a
 * payment request for the order's id with that key, and once the server answers it passes the sku
 * type, product id, purchase type and order to payManager.startProcessOrder. Each failure shows an
 * error alert and calls onOperationProcessFinished only when that alert is dismissed.
 */
package io.velvitor.payment

import io.velvitor.R
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.OrderResponse

class OrderPaymentCallback(private val payManager: PayManager,
                                         private val order: OrderResponse,
                                         private val skuType: String,
                                         private val productId: String,
                                         private val purchaseType: PurchaseType) : PublicKeyReceiver.Callback {

    override fun onError(error: String) {
        payManager.showAlert(payManager.context.getString(R.string.error), error)
            .setOnDismissListener { payManager.onOperationProcessFinished() }
    }

    override fun onSuccess(publicKey: String) {
        // When orderId is null nothing is requested, and neither startProcessOrder nor
        // onOperationProcessFinished is called.
        order.orderId?.let {
            FirebaseTransportService.requestOrderPayment(payManager.context,
                    publicKey, it, object : TransportService.DataCallbackAsync<String> {
                override fun onDataReceived(result: String) {
                    payManager.startProcessOrder(skuType, productId, purchaseType, order)
                }

                override fun onError(message: String) {
                    payManager.showAlert(payManager.context.getString(R.string.error), message)
                        .setOnDismissListener { payManager.onOperationProcessFinished() }
                }
            })
        }
    }
}
