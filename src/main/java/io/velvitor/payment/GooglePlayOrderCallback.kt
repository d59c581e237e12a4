/*
 * Routes the server's status for a Google Play order. A new order starts the purchase, while paid
 * and in-process orders both go straight to the certificate request with the purchase token. A
 * cancelled order ends silently. Any other status, or a server error, is shown in an alert that
 * ends the operation when dismissed.
 */
package io.velvitor.payment

import io.velvitor.R
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.OrderResponse

class GooglePlayOrderCallback(private val callback: OrderRequestCallback) : TransportService.DataCallbackAsync<OrderResponse> {
    override fun onDataReceived(result: OrderResponse) {

        when (result.status) {
            OrderResponse.Status.NEW -> {

                callback.manager.runPurchase(callback.showOrder, result, callback.purchaseType, callback.skuType, callback.productId)
                return
            }
            OrderResponse.Status.PAYED -> {
                callback.manager.onCertificateRequest(result.orderId, callback.token)
                return
            }
            // No alert is shown here, unlike the cover order flow; the operation just closes.
            OrderResponse.Status.CANCEL -> {
                callback.manager.onOperationProcessFinished()
                return
            }
            OrderResponse.Status.PROCESS -> {
                callback.manager.onCertificateRequest(result.orderId, callback.token)
                return
            }
            else -> {
                // The raw status value is appended to the message, so unexpected statuses reach
                // the user as they are.
                callback.manager.showAlert(callback.manager.context
                        .getString(R.string.subs_payment_title), "Google Play " +
                        "order: " + result.status)
                        .setOnDismissListener { callback.manager.onOperationProcessFinished() }
            }
        }
    }

    override fun onError(message: String) {
        if (message == "SUBSCRIPTION_ALREADY_ACTIVATED") {
            callback.manager.showAlert(callback.manager.context
                    .getString(R.string.subs_payment_title), callback.manager.context
                    .getString(R.string.already_activated))
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        } else {
            callback.manager.showAlert(callback.manager.context.getString(R.string.error), message)
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        }
    }
}
