/*
 * Handles the server's answer to a certificate request. A successful response may store crypto
 * cover data, then installs the returned certificate through PKIService. An error string instead
 * selects which alert to show. Every branch ends by calling the manager's
 * onOperationProcessFinished, either directly or once the alert is dismissed. The EXPIRED path
 * also disables the cover and removes the installed certificate. If the closure carries a purchase
 * token, it then consumes that token before reloading store products.
 */
package io.velvitor.payment

import com.android.billingclient.api.ConsumeResponseListener
import io.velvitor.R
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.OperationCompleteReceiver
import io.velvitor.transport.CommandService
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.CertificateResponse

class CertificateDataCallback internal constructor(private val callback: PayManagerOnCertificateRequestClosure) : TransportService.DataCallbackAsync<CertificateResponse> {

    override fun onDataReceived(result: CertificateResponse) {
        // Only the COVER_PERIOD and COVER types store cover data. Any other type, or a missing
        // cryptoCoverData, goes straight to installing the certificate.
        when (result.type) {
            "COVER_PERIOD", "COVER" -> if (result.cryptoCoverData != null) {
                CryptoCoverDatabaseHolder.set(result.cryptoCoverData!!.cryptoCover, callback.manager.context)
            }
        }
        // The certificate must be present: a null value makes the !! throw before any callback
        // runs. On success, the subscription listener flag is raised before the operation is
        // closed.
        PKIService.setSubscriptionCert(callback.manager.context, arrayOf(result.certificate!!), object : OperationCompleteReceiver.Callback {
            override fun onSuccess() {
                CommandService.showSubscriptionListener.value = true
                callback.manager.onOperationProcessFinished()
            }

            override fun onError(error: String) {
                // This alert gets no dismiss listener, unlike the error-string branches below, so
                // the operation finishes while the alert is still showing.
                callback.manager.showAlert(callback.manager.context.getString(R.string.set_cert_fail), error)
                callback.manager.onOperationProcessFinished()
            }
        })
    }

    override fun onError(message: String) {
        if (message == "SUBSCRIPTION_ALREADY_USED") {
            callback.manager.showAlert(callback.manager.context.getString(R.string.information), callback.manager.context.getString(R.string.subscription_already_used))
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        } else if (message == "SUBSCRIPTION_ALREADY_ACTIVATED") {
            callback.manager.showAlert(callback.manager.context
                    .getString(R.string.information), callback.manager.context
                    .getString(R.string.already_activated))
                    .setOnDismissListener { callback.manager.onOperationProcessFinished() }
        } else if (message == "EXPIRED") {
            callback.manager.showAlert(callback.manager.context.getString(R.string.information),
                    callback.manager.context.getString(R.string.subscription_expired))
                    .setOnDismissListener {
                        // This runs only after the user dismisses the expiry alert. The cover is
                        // disabled first, then the certificate is removed.
                        CryptoCoverDatabaseHolder.disable(callback.manager.context)
                        PKIService.removeSubscriptionCert(callback.manager.context, object : OperationCompleteReceiver.Callback {
                            override fun onSuccess() {
                                // Without a token there is nothing to consume, so the operation
                                // finishes without touching billing or reloading products.
                                if (callback.token != null) {
                                    callback.manager.billingManager.consumeSku(callback.token, ConsumeResponseListener { responseCode, _ ->
                                        // 0 = OK, 8 = item not owned: reload the store products in both cases
                                        when (responseCode) {
                                            0 -> callback.manager.productHelper.load("inapp", FirebaseTransportService.ProductType.STORE)
                                            8 -> callback.manager.productHelper.load("inapp", FirebaseTransportService.ProductType.STORE)
                                        }
                                        // Reached for every response code, including codes that
                                        // trigger no reload.
                                        callback.manager.onOperationProcessFinished()
                                    })
                                } else callback.manager.onOperationProcessFinished()
                            }

                            override fun onError(error: String) {
                                callback.manager.showAlert(callback.manager.context.getString(R.string.error), error)
                                        .setOnDismissListener { callback.manager.onOperationProcessFinished() }
                            }
                        })

                    }
        } else callback.manager.showAlert(callback.manager.context.getString(R.string.error), message)
                .setOnDismissListener { callback.manager.onOperationProcessFinished() }
    }

}
