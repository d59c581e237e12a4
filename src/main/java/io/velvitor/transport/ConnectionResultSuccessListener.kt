package io.velvitor.transport

import com.google.android.gms.tasks.OnSuccessListener

internal class ConnectionResultSuccessListener(private val callback: TransportService.DataCallbackAsync<String>): OnSuccessListener<Void?> {
    override fun onSuccess(p0: Void?) {
        callback.onDataReceived("OK")
    }
}
