/*
 * Sets firebaseIdSent in the preferences once the key notification succeeds. Errors are dropped,
 * so the flag is left unchanged.
 */
package io.velvitor

import io.velvitor.transport.TransportService

class ApplicationActivityPublicKeyNotifyResult(val outer: ApplicationActivitySendPublicKeyNotifyCallback) : TransportService.DataCallbackAsync<String> {
    override fun onDataReceived(result: String) {
        outer.pref.edit().putBoolean("firebaseIdSent", true).apply()
    }

    override fun onError(message: String) {}
}
