/*
 * Callbacks a host screen gets for connection progress and errors, plus its activity and
 * application id.
 */
package io.velvitor.vnn.client

import android.app.Activity

interface VnnConsumer {
    fun onOpenVpnConnecting()
    fun onOpenVpnConnected()
    fun onOpenVpnDisconnected()
    fun onVpnError(code: Int, message: String)

    val context: Activity
    fun getApplicationId(): String
}
