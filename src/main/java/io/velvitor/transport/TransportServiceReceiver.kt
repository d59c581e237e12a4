/*
 * Hands results sent by IntentTransportService to the caller's callback on the Handler's thread,
 * turning result codes into onDataReceived or onError calls.
 */
package io.velvitor.transport

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class TransportServiceReceiver<T>(handler: Handler) : ResultReceiver(handler) {

    companion object {
        const val OK = 200
        const val ERROR = 500
        const val TIMEOUT = 600
    }

    /**
     * While this is null, incoming results are discarded.
     */
    var callback: TransportService.DataCallbackAsync<*>? = null

    @Suppress("UNCHECKED_CAST")
    override fun onReceiveResult(resultCode: Int, bundle: Bundle) {
        (callback as TransportService.DataCallbackAsync<T>?)?.apply {
            // Any code other than OK, ERROR or TIMEOUT is ignored.
            when (resultCode) {
                OK -> onDataReceived(bundle.getSerializable(TransportService.DataCallbackAsync.RESULT) as T)
                // If no message is present, the text "error" is passed instead.
                ERROR -> bundle.getString(TransportService.DataCallbackAsync.MESSAGE, "error").apply { onError(this) }

                TIMEOUT -> onError("time out")
            }
        }
    }
}
