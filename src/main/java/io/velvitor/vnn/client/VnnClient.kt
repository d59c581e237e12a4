/*
 * Drives a VPN service by sending it command intents and passes the service's local status and
 * error broadcasts on to a VnnClientEvents listener. The companion's LiveData values and its
 * receiver slot are shared by every instance. setVnnEvents must run before any broadcast arrives
 * or any certificate error occurs, because events is lateinit. initStart stores the configuration
 * and either starts the system permission dialog or goes straight to completeStart. completeStart
 * fetches the certificate and key, reads the active applications off the main thread, then sends
 * "connect".
 */
package io.velvitor.vnn.client

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Bundle
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.CertAndKeyReceiver
import io.velvitor.vnn.service.VnnService

import ordit.odtunnel.Tunnel

import org.jetbrains.anko.doAsync

class VnnClient(broadcastManager: LocalBroadcastManager) : Vnn {
    companion object {
        enum class VNNState { VNN_ON, VNN_OFF, VNN_CONNECTING, VNN_ERROR }
        enum class VNNMode { VNN_APP, VNN_ALL }
        val loading: MutableLiveData<Boolean> by lazy { MutableLiveData<Boolean>().apply { value = false } }
        /**
         * Renames the getter on the JVM so it does not clash with the explicit getVnnState
         * function below.
         */
        @get:JvmName("vnnStateData")
        val vnnState: MutableLiveData<VNNState> by lazy { MutableLiveData<VNNState>().apply { value = VNNState.VNN_OFF } }
        val vnnMode: MutableLiveData<VNNMode> by lazy { MutableLiveData<VNNMode>().apply { value = VNNMode.VNN_APP } }
        val errorMessage: MutableLiveData<String> by lazy { MutableLiveData<String>() }
        val clientVersion: MutableLiveData<String> by lazy { MutableLiveData<String>().apply { value = Tunnel.versionString() } }
        val serverVersion: MutableLiveData<String> by lazy { MutableLiveData<String>() }

        /**
         * completeStart sets this to true and shutdown sets it to false; this class never reads
         * it.
         */
        var isNeedReconnect = false

        fun getVnnState() = vnnState

        // the one receiver registered: a new client takes the events over from the one before
        private var receiver: BroadcastReceiver? = null
    }

    private lateinit var configuration: VnnClientConfiguration
    private lateinit var events: VnnClientEvents

    private val broadcastReceiver = object : BroadcastReceiver() {
        // A status extra goes to processingStatus first; an error extra is then reported with code
        // -1 and an empty message when those extras are absent.
        override fun onReceive(context: Context, intent: Intent?) {
            (intent?.getSerializableExtra("status"))?.let { processingStatus(it as Tunnel.STATUS) }
            (intent?.getSerializableExtra("error"))?.let {
                val code = intent.getIntExtra("code", -1)
                val errorMessage = intent.getStringExtra("message") ?: ""
                // For example, code 5 with message "timeout" is stored as "5\ntimeout".
                VnnClient.errorMessage.value = "$code\n$errorMessage"
                events.onError(it as VnnClientError, code, errorMessage)
            }
        }
    }

    init {
        receiver?.let { broadcastManager.unregisterReceiver(it) }
        receiver = broadcastReceiver
        broadcastManager.registerReceiver(broadcastReceiver, IntentFilter("io.velvitor.vnn.service.receiver"))
    }

    /**
     * Maps each tunnel status one-to-one onto a VnnClientState for the listener.
     */
    private fun processingStatus(status: Tunnel.STATUS) {
        when (status) {
            Tunnel.STATUS.CONNECTING -> {
                // показываем пользоветелю сообщение, что подключение устанавливается
                events.onStateChange(VnnClientState.CONNECTING)
            }
            Tunnel.STATUS.CONNECTED -> {
                // показываем пользоветелю сообщение, что подключение установлено
                events.onStateChange(VnnClientState.CONNECTED)
            }
            Tunnel.STATUS.DISCONNECTING -> {
                // показываем пользоветелю сообщение, что подключение отключается
                events.onStateChange(VnnClientState.DISCONNECTING)
            }
            Tunnel.STATUS.DISCONNECTED -> {
                // No connection remains, so any server version reported earlier is cleared.
                serverVersion.value = null
                // показываем пользоветелю сообщение, что подключение отключено
                events.onStateChange(VnnClientState.DISCONNECTED)
            }
            Tunnel.STATUS.RECONNECTING -> {
                // показываем пользоветелю сообщение, что происходит переподключение
                events.onStateChange(VnnClientState.RECONNECTING)
            }
        }
    }

    /**
     * Differs from disconnect in also clearing isNeedReconnect and in sending "close" rather than
     * "disconnect".
     */
    override fun shutdown(context: Context) {
        // останавливаем службу
        isNeedReconnect = false
        val intent = Intent(context, VnnService::class.java)
        val bundle = Bundle()
        bundle.putString("command", "close")
        intent.putExtras(bundle)
        context.startService(intent)
    }

    override fun initStart(configuration: VnnClientConfiguration, activity: Activity) {
        this.configuration = configuration
        // prepare returns null when VPN permission is already granted; otherwise the dialog starts
        // with request code Vnn.PREPARE_VPN_SERVICE and completeStart is not called here.
        VpnService.prepare(activity)?.let {
            // запрашиваем разрешение на VPN (системный диалог)
            activity.startActivityForResult(it, Vnn.PREPARE_VPN_SERVICE)
        } ?: completeStart(activity.applicationContext)
    }

    override fun completeStart(context: Context) {
        isNeedReconnect = true
        // The callback runs asynchronously, so nothing is sent until the certificate and key
        // arrive.
        PKIService.getCertAndKey(context, object : CertAndKeyReceiver.Callback {
            override fun onSuccess(key: ByteArray, cert: ByteArray) {
                doAsync {
                    // The database query runs inside doAsync, off the main thread; only packages
                    // marked active are kept, and none gives an empty list.
                    val applications = VnnSettingsDatabaseHolder
                            .getVnnApplicationsDatabase(context)
                            .vnnApplicationDao().all
                            .filter { application -> application.active }
                            .map { it.packageName }
                    // запускаем службу
                    val intent = Intent(context, VnnService::class.java)
                    // The "system" flag is true only when vnnMode is VNN_ALL; a null mode counts
                    // as false.
                    val bundle = Bundle()
                    bundle.putString("command", "connect")
                    // адрес сервера
                    bundle.putString("host", configuration.host)
                    // порт сервера
                    bundle.putInt("port", configuration.port)
                    // сертификат пользователя
                    bundle.putByteArray("cert", cert)
                    // ключ пользователя
                    bundle.putByteArray("key", key)
                    // true - весь трафик, false - только выбранные приложения
                    bundle.putBoolean("system", vnnMode.value == VNNMode.VNN_ALL)
                    // пакеты активных приложений
                    bundle.putStringArrayList("apps", ArrayList(applications))

                    intent.putExtras(bundle)
                    context.startService(intent)
                }
            }

            override fun onError(error: String) {
                // Reports the failure with code 1, then sends "close" so the service stops and
                // isNeedReconnect is cleared.
                events.onError(VnnClientError.CERTIFICATE_EXCEPTION, 1, "Client certificate unreachable")
                shutdown(context)
            }
        })
    }

    /**
     * Leaves isNeedReconnect unchanged, unlike shutdown.
     */
    override fun disconnect(context: Context) {
        // отключаем vnn
        val intent = Intent(context, VnnService::class.java)
        val bundle = Bundle()
        bundle.putString("command", "disconnect")
        intent.putExtras(bundle)
        context.startService(intent)
    }

    override fun setVnnEvents(events: VnnClientEvents) {
        // Must be set before any broadcast arrives or before a certificate failure is reported.
        this.events = events
    }
}
