/*
 * Bridges the public-key lookup to purchase validation. Given a key, it sends the order id and
 * token to the server and passes itself to CertificateDataCallback, which later reads manager and
 * token back. A key failure shows an alert and ends the operation.
 */
package io.velvitor.payment

import io.velvitor.R
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService

class PayManagerOnCertificateRequestClosure internal constructor(internal val manager: PayManager, internal val orderId: String?, internal val token: String?) : PublicKeyReceiver.Callback {
    override fun onSuccess(publicKey: String) {
        // A null order id or token is sent as an empty string.
        FirebaseTransportService.purchaseValidation(manager.context, publicKey, orderId ?: "",
                token ?: "", CertificateDataCallback(this))
    }

    override fun onError(error: String) {
        manager.showAlert(manager.context.getString(R.string.get_key_fail), error)
        manager.onOperationProcessFinished()
    }
}
