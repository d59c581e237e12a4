/*
 * Reports whether a certificate exists, together with a date and, when one exists, the certificate
 * itself, all read from the result bundle and passed to the Callback.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import java.security.cert.X509Certificate
import java.util.Date

class HasCertReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess(data: Boolean, date: Date, cert: X509Certificate?)

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error)
        } else {
            val certDate = resultData.getSerializable("certDate")
            val hasCert = resultData.getBoolean("hasCert")

            // The cert entry is read only when hasCert is true, so a false flag yields a null
            // certificate.
            val cert = if (hasCert) resultData.getSerializable("cert") as X509Certificate
            else null

            // Without a certDate entry the current time is used instead, so onSuccess receives a
            // non-null Date.
            val date = if (certDate != null) certDate as Date else Date()

            if (certDate != null)
                receiver.onSuccess(hasCert, date, cert)
            else
                receiver.onSuccess(hasCert, date, cert)
        }
    }
}
