/*
 * Delivers a public and a private key as raw byte arrays from a result bundle to the Callback, or
 * an error message on a nonzero result code.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class KeysReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(publicKey: ByteArray, privateKey: ByteArray)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error ?: "error")
        } else {
            val privateKey = resultData.getByteArray("privateKey")
            val publicKey = resultData.getByteArray("publicKey")
            // The arguments go public first, then private, which is the reverse of the order the
            // bundle entries are read above.
            receiver.onSuccess(publicKey, privateKey)
        }
    }
}
