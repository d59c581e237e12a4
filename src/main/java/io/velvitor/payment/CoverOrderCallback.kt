/*
 * Reacts to the server's status for a cover order. A new order starts the store purchase and a
 * paid one moves on to the certificate request. A cancelled order ends the operation, and one
 * still in process reopens the purchase after an informational alert. Server error strings end the
 * operation after an alert, with a dedicated message when an active cover subscription already
 * exists.
 */
package io.velvitor.payment

import android.widget.Toast
import io.velvitor.R
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.OrderResponse

class CoverOrderCallback internal constructor(private val callback: OrderRequestCallback, private val publicKey: String?) : TransportService.DataCallbackAsync<OrderResponse> {

    override fun onDataReceived(result: OrderResponse) {
        when (result.status) {
            OrderResponse.Status.NEW -> {
                // Only this order path copies the localized product name into the order title
                // before purchasing. The Google Play callback passes the order on unchanged.
                result.title = callback.localizedName
                callback.manager.runPurchase(callback.showOrder, result, callback.purchaseType, callback.skuType, callback.productId)
                return
            }
            // Free orders skip the payment confirmation alert, while paid orders wait until the
            // alert is dismissed. The second argument here is productId, whereas
            // GooglePlayOrderCallback passes the purchase token.
            OrderResponse.Status.PAYED -> if (result.type == OrderResponse.Type.FREE) {
                callback.manager.onCertificateRequest(result.orderId, callback.productId)
            } else {
                callback.manager.showAlert(callback.manager.context
                        .getString(R.string.subs_payment_title), callback.manager.context
                        .getString(R.string.subs_paid))
                        .setOnDismissListener {
                            callback.manager.onCertificateRequest(result.orderId, callback.productId)
                        }
            }
            OrderResponse.Status.CANCEL -> {
                callback.manager.showAlert(callback.manager.context
                        .getString(R.string.subs_payment_title), callback.manager.context
                        .getString(R.string.purchase_was_cancelled))
                        .setOnDismissListener { callback.manager.onOperationProcessFinished() }
                return
            }
            OrderResponse.Status.PROCESS -> {
                callback.manager.showAlert(callback.manager.context
                        .getString(R.string.subs_payment_title), callback.manager.context
                        .getString(R.string.purchase_in_process))
                        .setOnDismissListener {
                            // The same order result is reused, so an in-process purchase is
                            // retried with unchanged order data once the user closes the alert.
                            callback.manager.runPurchase(callback.showOrder, result, callback.purchaseType, callback.skuType, callback.productId)
                        }
            }
            else -> {
                // Unrecognised statuses show a short toast instead of a dialog, so the operation
                // is finished immediately.
                Toast.makeText(callback.manager.context,
                        callback.manager.context.getString(R.string.unknown_payment_status),
                        Toast.LENGTH_SHORT).show()
                callback.manager.onOperationProcessFinished()
            }
        }
    }

    override fun onError(message: String) {
        if (message == "ACTIVE_COVER_SUBSCRIPTION_ALREADY_EXIST") {
            callback.manager.showAlert(callback.manager.context.getString(R.string.subs_payment_title),
                    callback.manager.context.getString(R.string.double_cover_error))
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        } else {
            callback.manager.showAlert(callback.manager.context.getString(R.string.error), message)
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        }
    }
}
