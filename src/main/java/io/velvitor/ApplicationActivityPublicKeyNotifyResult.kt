package io.velvitor

import io.velvitor.transport.TransportService

class ApplicationActivityPublicKeyNotifyResult(val outer: ApplicationActivitySendPublicKeyNotifyClosure) : TransportService.DataCallbackAsync<String> {
    override fun onDataReceived(result: String) {
        outer.pref.edit().putBoolean("firebaseIdSent", true).apply()
    }

    override fun onError(message: String) {}
}
