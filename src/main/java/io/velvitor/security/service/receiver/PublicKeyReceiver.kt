/*
 * Passes a public key held as a string in the result bundle to the Callback, or an error text on a
 * nonzero result code.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class PublicKeyReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(publicKey: String)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error ?: "error")
        } else {
            val publicKey = resultData.getString("publicKey")

            // A zero code whose bundle lacks publicKey is turned into an error rather than a null
            // success.
            if (publicKey == null) {
                receiver.onError("public key not found")
            } else {
                receiver.onSuccess(publicKey)
            }
        }
    }
}
