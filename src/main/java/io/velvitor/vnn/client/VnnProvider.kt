/*
 * Control surface for starting, stopping, reconnecting and clearing a connection, and handling
 * activity results.
 */
package io.velvitor.vnn.client

interface VnnProvider {
    fun start()
    fun stop()
    fun reconnect()
    fun clear()
    fun onActivityResult(requestCode: Int, resultCode: Int) : Boolean
}
