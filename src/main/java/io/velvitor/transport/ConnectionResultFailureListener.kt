/*
 * Passes a failed task's exception message to the callback's onError, using an empty string when
 * the message is null.
 */
package io.velvitor.transport

import com.google.android.gms.tasks.OnFailureListener

internal class ConnectionResultFailureListener(private val callback: TransportService.DataCallbackAsync<String>) : OnFailureListener {
    override fun onFailure(e: Exception) {
        callback.onError(e.message ?: "")
    }
}
