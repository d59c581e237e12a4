/*
 * When the public key arrives, sends it through FirebaseTransportService and passes the
 * preferences on, so that ApplicationActivityPublicKeyNotifyResult can record success. A key error
 * is ignored.
 */
package io.velvitor

import android.content.SharedPreferences
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService

class ApplicationActivitySendPublicKeyNotifyCallback(val outer: ApplicationActivity, val pref: SharedPreferences): PublicKeyReceiver.Callback {
    override fun onSuccess(publicKey: String) {
        FirebaseTransportService.sendPublicKeyNotify(outer, publicKey, ApplicationActivityPublicKeyNotifyResult(this))
    }

    override fun onError(error: String) {}
}
