/*
 * A foreground Android service that watches Wi-Fi and mobile connectivity and, while
 * VnnClient.isNeedReconnect is set, sends "reconnect" or "disconnect" commands to VnnService and
 * publishes the link state through networkConnected. START_FOREGROUND_ACTION, or a null intent,
 * subscribes to connectivity events and posts an ongoing notification. STOP_FOREGROUND_ACTION
 * clears the subscriptions, removes the notification and stops the service. The companion's
 * makeVnnNotify builds that notification from VnnClient's state and mode, and hideVnnNotify
 * removes it. One CompositeDisposable is shared by the start, stop and destroy paths.
 */
package io.velvitor.vnn.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ConnectivityPredicate
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork

import io.velvitor.vnn.R
import io.velvitor.vnn.client.VnnClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

@SuppressLint("CheckResult")
@SuppressWarnings("unused")
class NetworkStateService : Service() {
    companion object {
        const val vnnNotificationId = 1
        const val START_FOREGROUND_ACTION = "START_FOREGROUND_ACTION"
        const val STOP_FOREGROUND_ACTION = "STOP_FOREGROUND_ACTION"

        private const val VNN_NOTIFY_ACTION = "vnn_notify_click"

        private const val vnnChannelId = "vnn_notification_channel"

        /**
         * Created on first access and written only from the main-thread subscriber: true on
         * CONNECTED, false on DISCONNECTED. It holds no value until the first event that arrives
         * while a reconnect is needed.
         */
        val networkConnected: MutableLiveData<Boolean> by lazy {
            MutableLiveData<Boolean>()
        }

        fun makeVnnNotify(context: Context) : Notification {
            val notificationManager = context.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager

            // On Android O and later the channel must exist before a notification can be posted to
            // it, so it is registered on every build.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val channelName = "VNN"
                val channelDescription = context.getString(R.string.status_vnn)
                val notificationChannel = NotificationChannel(vnnChannelId, channelName, NotificationManager.IMPORTANCE_LOW)
                notificationChannel.description = channelDescription
                notificationChannel.setShowBadge(false)
                notificationManager.createNotificationChannel(notificationChannel)
            }

            // The state picks the color and text. VNN_OFF gives the off color with "network
            // unreachable". VNN_ERROR gives the error color with the error message appended.
            // Connecting and every other state depend on the mode: VNN_ALL uses the all-mode
            // color, and any other mode uses the app-mode color.
            val (color, description) = when (VnnClient.vnnState.value) {
                VnnClient.Companion.VNNState.VNN_OFF -> {
                    Pair(ContextCompat.getColor(context, R.color.vnn_off_mode), context.getString(R.string.network_unreachable))
                }
                VnnClient.Companion.VNNState.VNN_ERROR -> {
                    // Whatever errorMessage currently holds is appended after a single space to
                    // the localized error label.
                    Pair(ContextCompat.getColor(context, R.color.vnn_error_mode), "${context.getString(R.string.vnn_error)} ${VnnClient.errorMessage.value}")
                }
                VnnClient.Companion.VNNState.VNN_CONNECTING -> {
                    if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_ALL) {
                        Pair(ContextCompat.getColor(context, R.color.vnn_all_mode), context.getString(R.string.connecting))
                    } else {
                        Pair(ContextCompat.getColor(context, R.color.vnn_app_mode), context.getString(R.string.connecting))
                    }
                }
                else -> {
                    if (VnnClient.vnnMode.value == VnnClient.Companion.VNNMode.VNN_ALL) {
                        Pair(ContextCompat.getColor(context, R.color.vnn_all_mode), context.getString(R.string.enable_for_all))
                    } else {
                        Pair(ContextCompat.getColor(context, R.color.vnn_app_mode), context.getString(R.string.enable_for_app))
                    }
                }
            }

            val builder = NotificationCompat.Builder(context, vnnChannelId)
                .setSmallIcon(R.drawable.ic_vnn_home_selected)
                .setColor(color)
                .setColorized(false)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setContentTitle("VNN")
                .setContentText(description)
                .setCategory(Notification.CATEGORY_SERVICE)

            val notification = builder.build()
            // The flags are ORed in after build() so the builder's own flags are kept. The
            // notification then cannot be cleared by the user and shows as ongoing.
            notification.flags = notification.flags or Notification.FLAG_NO_CLEAR or Notification.FLAG_ONGOING_EVENT

            try {
                // The tap target is looked up by class name at runtime. If that class is absent,
                // the exception is caught and the notification is returned without a
                // contentIntent, so tapping it does nothing.
                val intentToRun = Intent(context, Class.forName(SERVICE_NAME))
                intentToRun.putExtra(VNN_NOTIFY_ACTION, true)

                // Request code 0 with FLAG_UPDATE_CURRENT means repeated calls reuse one
                // PendingIntent and refresh its extras, including the true flag that marks the
                // launch as a notification tap.
                notification.contentIntent = PendingIntent.getService(context, 0, intentToRun, PendingIntent.FLAG_UPDATE_CURRENT)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            }

            return notification
        }

        /**
         * On O and later the whole channel is deleted rather than a single id being cancelled;
         * makeVnnNotify registers the channel again the next time it runs.
         */
        fun hideVnnNotify(context: Context) {
            val notificationManager = context.getSystemService(Service.NOTIFICATION_SERVICE) as NotificationManager
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                notificationManager.deleteNotificationChannel(vnnChannelId)
            } else {
                notificationManager.cancel(vnnNotificationId)
            }
        }

        private const val SERVICE_NAME = "io.velvitor.messenger.notification.NotifyService"
    }

    /**
     * Cleared on stop, so it stays reusable, and disposed on destroy; after disposal, anything
     * added to it is disposed at once.
     */
    private val container = CompositeDisposable()

    /**
     * Binding is not offered; the service is driven only through start intents.
     */
    override fun onBind(intent: Intent): IBinder? {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - onBind")
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent arrives when the system recreates this START_STICKY service after killing
        // it, so monitoring resumes as if started explicitly. Intents with any other action change
        // nothing.
        if (intent == null || intent.action == START_FOREGROUND_ACTION) {
            println(">>>>>>>>>>>>> vnn.service.NetworkStateService - start")
            container.add(
                ReactiveNetwork
                    .observeNetworkConnectivity(applicationContext)
                    .subscribeOn(Schedulers.io())
                    .filter(ConnectivityPredicate.hasState(NetworkInfo.State.CONNECTED, NetworkInfo.State.DISCONNECTED))
                    .filter(ConnectivityPredicate.hasType(ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<Connectivity> {
                        override fun accept(connectivity: Connectivity?) {
                            println(">>>>>>>>>>>>> vnn.service.NetworkStateService isNeedReconnect? - ${VnnClient.isNeedReconnect}")
                            println(">>>>>>>>>>>>> vnn.service.NetworkStateService available - ${connectivity?.available()} - ${connectivity?.state()}")
                            // The flag is read at each event. While it is false, events are
                            // dropped entirely: no command is sent and networkConnected keeps its
                            // old value.
                            if (VnnClient.isNeedReconnect) {
                                when (connectivity?.state()) {
                                    NetworkInfo.State.CONNECTED -> {
                                        // Example: when Wi-Fi drops, a DISCONNECTED event sends
                                        // "disconnect" and sets false; when it returns, CONNECTED
                                        // sends "reconnect" and sets true. The command travels as
                                        // the "command" string extra.
                                        applicationContext.startService(Intent(applicationContext, VnnService::class.java).also {
                                            it.putExtras(Bundle().also {
                                                it.putString("command", "reconnect")
                                            })
                                        })
                                        networkConnected.value = true
                                    }
                                    NetworkInfo.State.DISCONNECTED -> {
                                        applicationContext.startService(Intent(applicationContext, VnnService::class.java).also {
                                            it.putExtras(Bundle().also {
                                                it.putString("command", "disconnect")
                                            })
                                        })
                                        networkConnected.value = false
                                    }
                                    else -> {
                                    }
                                }
                            }
                        }
                    })
            )

            // The notification reflects VnnClient's state and mode at this moment only.
            startForeground(vnnNotificationId, makeVnnNotify(this))
        } else if (intent.action == STOP_FOREGROUND_ACTION) {
            println(">>>>>>>>>>>>> vnn.service.NetworkStateService - stop")
            // Clearing disposes the connectivity subscription so no further commands are sent
            // during shutdown.
            container.clear()

            // The order is: remove the foreground notification, then the channel, then stop the
            // service, which leads to onDestroy.
            stopForeground(true)
            hideVnnNotify(this)
            stopSelf()
        }
        // Returned for every intent, stop included; if the process is killed, the restart arrives
        // as the null intent handled above.
        return Service.START_STICKY
    }

    override fun onDestroy() {
        println(">>>>>>>>>>>>> vnn.service.NetworkStateService - destroy")
        // Ends any subscription still active, for example when the service is destroyed without a
        // stop action.
        container.dispose()
        super.onDestroy()
    }
}
