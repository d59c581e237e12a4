/*
 * Rebuilds an X.509 certificate from a Base64 string in the result bundle and hands it to the
 * Callback, or reports the bundle's error message on a nonzero result code.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Base64
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

class SubCertReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(subsCert: X509Certificate?)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error)
        } else {
            val subCert = resultData.getString("subCert")
            // An empty string signals that there is no certificate and produces onSuccess(null).
            if (subCert.isEmpty()) {
                receiver.onSuccess(null)
            } else {
                val certFactory = CertificateFactory.getInstance("X.509")

                // The Base64 text is decoded to bytes for CertificateFactory; text that is not
                // valid Base64 makes decode throw IllegalArgumentException.
                val inputStream = ByteArrayInputStream(Base64.decode(subCert, Base64.NO_WRAP))

                // Bytes that do not parse as a certificate make generateCertificate throw
                // CertificateException.
                val cert = certFactory.generateCertificate(inputStream) as X509Certificate

                receiver.onSuccess(cert)
            }
        }
    }
}
