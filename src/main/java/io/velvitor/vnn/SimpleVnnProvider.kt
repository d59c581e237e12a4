/*
 * Connects a VnnClient to a VnnConsumer through the VnnProvider contract. The flow starts in
 * start(). The subscription certificate picks the region, and the loader supplies that region's
 * configuration. The client then begins with initStart. The flow finishes in onActivityResult once
 * the VPN preparation result comes back. After that, the client's state and error callbacks are
 * turned into consumer notifications. The VnnClient companion's loading and vnnState values are
 * shared with other code.
 */
package io.velvitor.vnn

import android.app.Activity
import android.content.SharedPreferences
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.SubCertReceiver
import io.velvitor.vnn.client.ClientConfigurationLoader
import io.velvitor.vnn.client.Vnn
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClientConfiguration
import io.velvitor.vnn.client.VnnClientError
import io.velvitor.vnn.client.VnnClientEvents
import io.velvitor.vnn.client.VnnClientState
import io.velvitor.vnn.client.VnnConsumer
import io.velvitor.vnn.client.VnnProvider

import java.security.cert.X509Certificate
import java.util.Date

class SimpleVnnProvider(
    private var consumer: VnnConsumer,
    private val preferences: SharedPreferences,
    private val loader: ClientConfigurationLoader
) : VnnProvider, VnnClientEvents {
    /**
     * One client per provider, built on the consumer's local broadcast manager.
     */
    private val vnnClient: VnnClient = VnnClient(
        LocalBroadcastManager.getInstance(consumer.context)
    )

    init {
        // Registers this provider as the receiver of the client's state and error callbacks.
        vnnClient.setVnnEvents(this)
    }


    override fun start() {
        PKIService.getSubCert(consumer.context, object : SubCertReceiver.Callback {
            override fun onSuccess(subsCert: X509Certificate?) {
                // A still valid subscription certificate unlocks the saved region, otherwise the free one is used
                if (subsCert != null && Date() < subsCert.notAfter) {
                    // Falls back to DEU when no region was saved, and the elvis below also covers
                    // a null return.
                    val region = preferences.getString("VNN_REGION_FOR_LOAD", "DEU")
                    load(region ?: "DEU")
                } else {
                    load("FREE")
                }
            }

            // Any failure to fetch the certificate falls back to the free region instead of
            // reporting an error.
            override fun onError(error: String) {
                load("FREE")
            }
        })
    }

    private fun load(region: String) {
        // A null configuration is reported to the consumer as error code 2, and only a non-null
        // one goes on to initStart.
        loader.load(region) { config ->
            if (config == null) {
                consumer.onVpnError(2, "configuration is null")
            } else {
                onConfigurationLoaded(config)
            }
        }
    }

    private fun onConfigurationLoaded(config: VnnClientConfiguration) {
        try {
            // Any exception from starting becomes error code 3, with a generic message when the
            // exception carries none.
            vnnClient.initStart(config, consumer.context)
        } catch (e: Exception) {
            consumer.onVpnError(3, e.message ?: "start vnn service exception")
        }
    }

    override fun stop() {
        // Clears the shared loading flag before shutting the client down.
        VnnClient.loading.value = false
        vnnClient.shutdown(consumer.context)
    }

    override fun reconnect() {
        // Reconnects only when the shared state is VNN_ON or VNN_ERROR, and in any other state the
        // call does nothing.
        if (VnnClient.vnnState.value == VnnClient.Companion.VNNState.VNN_ON
            || VnnClient.vnnState.value == VnnClient.Companion.VNNState.VNN_ERROR) {
            consumer.onOpenVpnConnecting()
            start()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int): Boolean {
        // Returns true for the preparation request code whatever the result, and result codes
        // other than OK or CANCELED are consumed without action.
        if (requestCode == Vnn.PREPARE_VPN_SERVICE) {
            if (resultCode == Activity.RESULT_OK) {
                vnnClient.completeStart(consumer.context)
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                consumer.onOpenVpnDisconnected()
            }
            return true
        }
        return false
    }

    override fun clear() {
        vnnClient.shutdown(consumer.context)
        // Unlike stop, this notifies the consumer of the disconnect and leaves the loading flag
        // untouched.
        consumer.onOpenVpnDisconnected()
    }

    override fun onStateChange(state: VnnClientState) {
        // Only these three states reach the consumer, and every other state is ignored.
        when (state) {
            VnnClientState.DISCONNECTED -> consumer.onOpenVpnDisconnected()
            VnnClientState.CONNECTING -> consumer.onOpenVpnConnecting()
            VnnClientState.CONNECTED -> consumer.onOpenVpnConnected()
            else -> {
            }
        }
    }

    override fun onError(error: VnnClientError, code: Int, message: String) {
        when (error) {
            // Shuts down, reports the issue and restarts from the certificate lookup, so the
            // region can change if the subscription has expired.
            VnnClientError.SERVER_UNREACHABLE -> {
                vnnClient.shutdown(consumer.context)
                loader.sendConnectionIssue(message, code)
                consumer.onOpenVpnConnecting()
                start()
            }
            VnnClientError.NETWORK_UNREACHABLE -> {
                consumer.onVpnError(code, message)
            }
            VnnClientError.CERTIFICATE_INVALID -> {
                // Disconnects instead of shutting down, and does not retry.
                vnnClient.disconnect(consumer.context)
                loader.sendConnectionIssue(message, code)
                consumer.onVpnError(code, message)
            }
            VnnClientError.NO_ERROR -> {
            }
            else -> {
                consumer.onVpnError(code, message)
            }
        }
    }
}
