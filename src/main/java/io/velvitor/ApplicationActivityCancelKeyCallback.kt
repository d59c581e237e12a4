/*
 * Continues subscription cancellation after the server accepts the cancel request by removing the
 * local subscription certificate. On failure it shows the server's message in an alert titled with
 * cancel_subscription_error.
 */
package io.velvitor

import io.velvitor.security.service.PKIService
import io.velvitor.transport.TransportService

internal class ApplicationActivityCancelKeyCallback(val outer: ApplicationActivityCancelSubscriptionCallback) : TransportService.DataCallbackAsync<Any> {

    override fun onDataReceived(result: Any) {
        PKIService.removeSubscriptionCert(outer.outer.applicationContext, ApplicationActivityCertRemovedCallback(this))
    }

    override fun onError(message: String) {
        outer.outer.showAlertDialog(outer.outer.getString(R.string.cancel_subscription_error), message)
    }
}
