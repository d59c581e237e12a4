/*
 * Contract for a VPN client that starts in two steps: initStart with a configuration, then
 * completeStart once the platform's VPN permission result arrives.
 */
package io.velvitor.vnn.client

import android.app.Activity
import android.content.Context

import java.io.IOException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException

interface Vnn {
    fun setVnnEvents(events: VnnClientEvents)
    @Throws(CertificateException::class, NoSuchAlgorithmException::class, KeyStoreException::class, IOException::class)
    fun initStart(configuration: VnnClientConfiguration, activity: Activity)
    fun completeStart(context: Context)
    fun shutdown(context: Context)
    fun disconnect(context: Context)

    companion object {
        // Request code that onActivityResult matches to recognise the VPN preparation result.
        const val PREPARE_VPN_SERVICE = 142
    }
}
