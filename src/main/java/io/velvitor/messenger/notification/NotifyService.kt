package io.velvitor.messenger.notification

import android.app.IntentService
import android.content.Intent
import io.velvitor.messenger.shared.NotificationState

class NotifyService : IntentService(NotifyService::class.java.simpleName) {

    companion object {
        private const val VNN_NOTIFY_ACTION = "vnn_notify_click"
    }

    override fun onHandleIntent(intent: Intent?) {
        when {
            intent?.getBooleanExtra(VNN_NOTIFY_ACTION, false) == true -> NotificationState.putState(NotificationState.State.OPEN_VNN_DIALOG)
            else -> {
                val channelId = intent?.getStringExtra("channelId")
                if (channelId != null)
                    NotificationState.putState(NotificationState.State.OPEN_CHAT_FROM_NOTIFY, channelId)
            }
        }
    }
}
