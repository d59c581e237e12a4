/*
 * Declares the callback contract shared by service and receiver, plus the Bundle keys used for
 * results and error messages.
 */
package io.velvitor.transport

interface TransportService {

    interface DataCallbackAsync<in Entity> {
        companion object {
            const val RESULT = "result"
            const val MESSAGE = "message"
        }

        fun onDataReceived(result: Entity)

        fun onError(message: String)
    }

}
