/*
 * Runs the device VPN for the tunnel. Start intents carry a command, and a connect command also
 * carries the endpoint, certificate, key, mode and app list. These values are stored in companion
 * fields and handed to the Tunnel. The Tunnel reports back through the event handler registered in
 * onCreate. When it asks for an adapter, the service builds a TUN interface, gives the tunnel its
 * descriptor and asks NetworkStateService to go foreground. Status and error changes leave as
 * local broadcasts on one action, and closeAdapter undoes the adapter setup.
 */
package io.velvitor.vnn.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import android.util.Log
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClientError
import ordit.odtunnel.Tunnel

class VnnService : VpnService() {

    companion object {
        const val CMD_CONNECT = "connect"
        const val CMD_RECONNECT = "reconnect"
        const val CMD_DISCONNECT = "disconnect"
        const val CMD_SHUTDOWN = "close"
        const val PARAM_HOST = "host"
        const val PARAM_PORT = "port"
        const val PARAM_CERT = "cert"
        const val PARAM_KEY = "key"
        const val PARAM_SYSTEM = "system"
        const val PARAM_APPS = "apps"
        const val COMMAND = "command"

        /**
         * These fields hold the last connect parameters process-wide and are overwritten on each
         * CMD_CONNECT. The system field also decides which app filter createAdapter applies.
         */
        var host: String = ""
        var port: Int = 0
        var cert: ByteArray = byteArrayOf()
        var key: ByteArray = byteArrayOf()
        var system: Boolean = true


        /**
         * Set to true only after setAdapter succeeds in the AdapterRequiredEvent branch, and back
         * to false by every closeAdapter. It can be read without a service instance.
         */
        var adapterUp = false

        /**
         * This is the action of every local broadcast. Status intents carry STATUS, while error
         * intents carry ERROR, CODE and MESSAGE.
         */
        const val NOTIFICATION = "io.velvitor.vnn.service.receiver"
        const val STATUS = "status"
        const val ERROR = "error"
        const val CODE = "code"
        const val MESSAGE = "message"
    }

    private val mTunnel = Tunnel("VelviTor")
    var adapter: ParcelFileDescriptor? = null
    private lateinit var apps: ArrayList<String>

    /**
     * Called when the system takes the VPN away. It clears VnnClient.isNeedReconnect and
     * broadcasts DISCONNECTED itself, so observers are not left waiting on tunnel events.
     */
    override fun onRevoke() {
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - onRevoke")
        stopForeground()
        closeAdapter()
        VnnClient.isNeedReconnect = false
        sendStatus(Tunnel.STATUS.DISCONNECTED)
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val command = intent?.getStringExtra(COMMAND)
        // An intent without a command extra goes to the base class untouched, and so does a null
        // intent.
        if (command == null || intent == null) return super.onStartCommand(intent, flags, startId)
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - command $command")
        when (command) {
            CMD_CONNECT -> {
                val sys = intent.getBooleanExtra(PARAM_SYSTEM, true)
                // The app filter is fixed when the interface is established, so switching between
                // system and per-app mode drops the current adapter. A new adapter is built on the
                // next AdapterRequiredEvent.
                if (system != sys) {
                    system = sys
                    closeAdapter()
                }

                host = intent.getStringExtra(PARAM_HOST)
                port = intent.getIntExtra(PARAM_PORT, 0)
                cert = intent.getByteArrayExtra(PARAM_CERT)
                key = intent.getByteArrayExtra(PARAM_KEY)
                apps = intent.getStringArrayListExtra(PARAM_APPS)

                mTunnel.setSslConnection(host, port, cert, key, byteArrayOf(), arrayOf())
                mTunnel.connect()
            }
            CMD_RECONNECT -> {
                mTunnel.reconnect()
            }
            CMD_DISCONNECT -> {
                mTunnel.disconnect()
            }
            CMD_SHUTDOWN -> {
                // A tunnel that is already down raises no StatusChangedEvent, so DISCONNECTED is
                // broadcast directly. Otherwise the status arrives through the event handler after
                // disconnect.
                if (mTunnel.status() == Tunnel.STATUS.DISCONNECTED) {
                    sendStatus(Tunnel.STATUS.DISCONNECTED)
                } else {
                    mTunnel.disconnect()
                }
                closeAdapter()
            }
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * The descriptor is detached from the tunnel before it is closed. The field is then nulled so
     * the AdapterRequiredEvent branch sees no adapter; a second call only repeats the tunnel and
     * foreground steps.
     */
    private fun closeAdapter() {
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - closeAdapter")
        stopForeground()
        mTunnel.clearAdapter()
        adapter?.close()
        adapter = null

        adapterUp = false
    }

    /**
     * Foreground state is held by NetworkStateService rather than by this service. It is started
     * after an adapter is attached and stopped by closeAdapter and onRevoke.
     */
    private fun startForeground() {
        val intent = Intent(this, NetworkStateService::class.java)
        intent.action = "START_FOREGROUND_ACTION"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ContextCompat.startForegroundService(applicationContext, intent)
    }

    private fun stopForeground() {
        val intent = Intent(applicationContext, NetworkStateService::class.java)
        intent.action = "STOP_FOREGROUND_ACTION"
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startService(intent)
    }

    override fun onCreate() {
        super.onCreate()
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - onCreate")
        // Every socket the tunnel hands over is passed to protect, so the tunnel's own traffic
        // bypasses the VPN route instead of looping back into the adapter.
        mTunnel.setProtectFdHandler { fd ->
            println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService PROTECT SOCKET $fd RESULT ${protect(fd)}")
        }
        mTunnel.setEventHandler { tunnel, event ->
            when (event) {
                is Tunnel.HandshakeCompletedEvent -> {
                    // Publishes the peer library version from the session info once the handshake
                    // has completed.
                    VnnClient.serverVersion.value = mTunnel.sessionInfo().peer.libraryVersion
                }

                is Tunnel.StatusChangedEvent -> {
                    println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - STATUS ${event.status}")
                    sendStatus(event.status)
                }

                is Tunnel.ErrorEvent -> {
                    println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - ERROR ${event.code()} ${event.message()} ${event.isFinal}")
                    // map tunnel error codes to client errors
                    val errType = when (event.code()) {
                        4099 -> VnnClientError.NO_ERROR
                        4102 -> VnnClientError.SERVER_UNREACHABLE
                        12289 -> VnnClientError.NETWORK_UNREACHABLE
                        else -> if (event.isFinal) VnnClientError.GENERIC_ERROR else VnnClientError.NO_ERROR
                    }

                    sendError(errType, event.code(), event.message())
                }

                is Tunnel.AdapterRequiredEvent -> {
                    // An earlier adapter is torn down first so only one interface descriptor stays
                    // open. That call also stops foreground, which startForeground below restarts.
                    if (adapter != null) {
                        closeAdapter()
                    }

                    val adapterFd = createAdapter()
                    if (adapterFd == null) {
                        sendError(VnnClientError.TUN_SETUP_FAILED, message = "Error create adapter")
                        // On failure the handler returns with adapter null and adapterUp false, so
                        // no descriptor reaches the tunnel.
                        return@setEventHandler
                    }

                    adapter = adapterFd
                    tunnel.setAdapter(adapterFd.fd)
                    adapterUp = true

                    startForeground()
                }
            }
        }
    }

    private fun sendStatus(status: Tunnel.STATUS) {
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - sendStatus $status")
        val localIntent = Intent(NOTIFICATION)
        localIntent.putExtra(STATUS, status)
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }

    /**
     * The defaults of -1 and an empty message mark errors raised by the service itself rather than
     * by the tunnel.
     */
    private fun sendError(error: VnnClientError, code: Int = -1, message: String = "") {
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - sendError $error, $code, $message")
        val localIntent = Intent(NOTIFICATION)
        localIntent.putExtra(ERROR, error)
        localIntent.putExtra(CODE, code)
        localIntent.putExtra(MESSAGE, message)
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent)
    }

    override fun onDestroy() {
        println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - onDestroy")
        NetworkStateService.hideVnnNotify(this)
        // Releases the tunnel after the notification is hidden.
        mTunnel.close()
        super.onDestroy()
    }

    private fun createAdapter(): ParcelFileDescriptor? {
        return try {
            println(">>>>>>>>>>>>> io.velvitor.vnn.service.VnnService - createAdapter")
            Builder()
                    .setMtu(1280)
                    .setSession("VelviTor VNN")
                    // google dns
                    .addDnsServer("8.8.8.8")
                    .apply {

                        // velvitor private address
                        addAddress("10.20.254.254", 24)

                        // send all traffic
                        addRoute("0.0.0.0", 0)

                        setConfigureIntent(null)

                        // In system mode each app in apps is excluded and every other app uses the
                        // VPN. Otherwise only three fixed package names are allowed in.
                        if (system) {
                            for (app in apps) {
                                // Each failure is caught on its own, so one package that cannot be
                                // added does not stop the rest or the build.
                                try {
                                    addDisallowedApplication(app)
                                } catch (e: Throwable) {
                                    Log.e("VnnService", "FAIL_TO_SET_DISALLOWED_APP", e)
                                }
                            }
                        } else {
                            try {
                                addAllowedApplication("io.velvitor")
                            } catch (_: Throwable) {
                            }

                            try {
                                addAllowedApplication("com.linkedin.android")
                            } catch (_: Throwable) {
                            }

                            try {
                                addAllowedApplication("org.telegram.messenger")
                            } catch (_: Throwable) {
                            }
                        }

                    }
                    .establish()
        } catch (e: Exception) {
            // A builder exception is broadcast with its message and turned into a null return.
            // That matches what establish returns when the VPN is not prepared, and either way the
            // caller treats it as a failed setup.
            e.printStackTrace()
            sendError(VnnClientError.TUN_SETUP_FAILED, message = e.localizedMessage)
            return null
        }

    }
}
