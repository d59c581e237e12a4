/*
 * Forwards a service result to the Callback, yielding the root certificate that the sender stored
 * in the bundle as a serializable object.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.security.cert.X509Certificate

class GetRootCertReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(rootCert: X509Certificate)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            // A missing errorMessage becomes the generic text "error", so onError gets a non-null
            // string on this path.
            receiver.onError(error ?: "error")
        } else {
            val rootCert = resultData.getSerializable("rootCert")

            if (rootCert != null) {
                // The cast expects the serialized value to be an X509Certificate; any other type
                // throws ClassCastException here.
                receiver.onSuccess(rootCert as X509Certificate)
            } else {
                receiver.onError("Root cert not found.")
            }
        }
    }
}
