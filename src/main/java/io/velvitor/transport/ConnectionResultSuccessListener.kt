/*
 * Reports any successful task to the callback as the fixed string "OK" and ignores the Void
 * result.
 */
package io.velvitor.transport

import com.google.android.gms.tasks.OnSuccessListener

internal class ConnectionResultSuccessListener(private val callback: TransportService.DataCallbackAsync<String>): OnSuccessListener<Void?> {
    override fun onSuccess(result: Void?) {
        callback.onDataReceived("OK")
    }
}
