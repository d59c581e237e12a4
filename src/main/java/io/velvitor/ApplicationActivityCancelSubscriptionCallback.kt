/*
 * Starts cancelling the subscription once a public key arrives: it sends a cancel request for that
 * key through FirebaseTransportService and continues in ApplicationActivityCancelKeyCallback. A
 * key failure shows an alert.
 */
package io.velvitor

import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService

internal class ApplicationActivityCancelSubscriptionCallback(val outer: ApplicationActivity) : PublicKeyReceiver.Callback {

    override fun onSuccess(publicKey: String) {
        FirebaseTransportService.requestCancelSubscription(outer.applicationContext, publicKey, ApplicationActivityCancelKeyCallback(this))
    }

    override fun onError(error: String) {
        outer.showAlertDialog(outer.getString(R.string.get_key_fail), error)
    }

}
