package io.velvitor.messenger.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import io.velvitor.messenger.R

object NotificationHelper {

    val chatMessageCount by lazy { MutableLiveData<MutableMap<String, Int>>() }

    init {
        chatMessageCount.value = HashMap()
    }

    fun sendChatNotify(context: Context, channelId: String, title: String, description: String, id: Int) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(channelId) == null) {
                initChannel(context, channelId, title)
            }
        }

        val intent = Intent(context, NotifyService::class.java)
        intent.putExtra("channelId", channelId)

        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.icon)
            .setContentTitle(title)
            .setContentText(description)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .build()
        notification.contentIntent = PendingIntent.getService(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        manager.notify(id, notification)

        val map = chatMessageCount.value
        if (map != null) {
            val count = (map[channelId] ?: 0) + 1
            map[channelId] = count
            // LiveData value is published on the main thread
            Handler(Looper.getMainLooper()).post { chatMessageCount.value = map }
        }
    }

    fun clearAllChannelNotify(context: Context, channelId: String) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.deleteNotificationChannel(channelId)
        } else {
            manager.cancelAll()
        }
        val map = chatMessageCount.value
        map?.let {
            it[channelId] = 0
            chatMessageCount.value = it
        }
    }

    private fun initChannel(context: Context, channelId: String, channelName: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importanceLevel = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importanceLevel)
            notificationChannel.description = channelId

            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(notificationChannel)
        }
    }
}
