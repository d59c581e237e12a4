/*
 * Handles the reply to a public-key request made before cancelling an order. On success it sends a
 * cancel request for orderId with that key, and each error path shows an alert. Every path ends by
 * calling payManager.onOperationProcessFinished() and then the supplied function.
 */
package io.velvitor.payment

import io.velvitor.R
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService

class CancelOrderCallback(private val payManager: PayManager,
                                        private val function: () -> Unit,
                                        private val orderId: String) : PublicKeyReceiver.Callback {

    override fun onError(error: String) {
        payManager.showAlert(payManager.context.getString(R.string.error), error)
            .setOnDismissListener { payManager.onOperationProcessFinished()
                function.invoke() }
    }

    override fun onSuccess(publicKey: String) {
        FirebaseTransportService.requestCancelOrder(payManager.context, publicKey, orderId, object: TransportService.DataCallbackAsync<String> {
            override fun onDataReceived(result: String) {
                payManager.onOperationProcessFinished()
                function.invoke()
            }

            // Unlike onError above, the finish step and the function run at once here, not when
            // the alert is dismissed.
            override fun onError(message: String) {
                payManager.showAlert(payManager.context.getString(R.string.error), message)
                payManager.onOperationProcessFinished()
                function.invoke()
            }
        })
    }
}
