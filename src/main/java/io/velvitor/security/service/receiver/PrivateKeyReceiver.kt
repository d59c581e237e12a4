/*
 * Passes a private key held as a string in the result bundle to the Callback, or an error text
 * when the result code is nonzero.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class PrivateKeyReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(privateKey: String)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error ?: "error")
        } else {
            val privateKey = resultData.getString("privateKey")

            // A success code without a privateKey entry is still reported through onError, so
            // onSuccess never receives null.
            if (privateKey == null) {
                receiver.onError("private key not found")
            } else {
                receiver.onSuccess(privateKey)
            }
        }
    }
}
