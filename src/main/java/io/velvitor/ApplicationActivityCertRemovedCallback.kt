/*
 * Runs after the subscription certificate is removed. It disables the crypto-cover database,
 * switches the activity's current server to "FREE" and shows a confirmation alert; a removal error
 * shows an alert instead.
 */
package io.velvitor

import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.security.service.receiver.OperationCompleteReceiver

internal class ApplicationActivityCertRemovedCallback(val outer: ApplicationActivityCancelKeyCallback) : OperationCompleteReceiver.Callback {

    override fun onSuccess() {
        CryptoCoverDatabaseHolder.disable(outer.outer.outer)
        outer.outer.outer.onCurrentServerChanged("FREE")
        val dialog = outer.outer.outer.showAlertDialog(outer.outer.outer.getString(R.string.cancel_subscription), outer.outer.outer.getString(R.string.subscription_deleted))
        // The switch to the payment screen waits until the user closes this alert.
        dialog.setOnDismissListener(ApplicationActivityDismissListener(this))
    }

    override fun onError(error: String) {
        outer.outer.outer.showAlertDialog(outer.outer.outer.getString(R.string.error), error)
    }
}
