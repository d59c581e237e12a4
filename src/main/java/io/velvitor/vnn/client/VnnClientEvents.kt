/*
 * Contract for receiving client state changes and errors with a code and message.
 */
package io.velvitor.vnn.client

interface VnnClientEvents {

    fun onStateChange(state: VnnClientState)
    fun onError(error: VnnClientError, code: Int, message: String)

}
