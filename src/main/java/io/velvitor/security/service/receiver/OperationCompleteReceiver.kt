/*
 * Reduces a service result to plain success or failure: code zero calls onSuccess with no data,
 * and any other code calls onError with the bundle's errorMessage, or "error" when it is absent.
 */
package io.velvitor.security.service.receiver

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class OperationCompleteReceiver(handler: Handler, private val receiver: Callback) : ResultReceiver(handler) {

    interface Callback {

        fun onSuccess()

        fun onError(error: String)

    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
        if (resultCode != 0) {
            val error = resultData.getString("errorMessage")
            receiver.onError(error ?: "error")
        } else {
            receiver.onSuccess()
        }
    }
}
