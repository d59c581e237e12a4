/*
 * Checks, under Robolectric, that chat notifications keep an unread count per chat, make a
 * notification channel named after the sender and post under the id passed last. It also checks
 * that their tap intent, run through NotifyService, emits states on NotificationState.subject.
 * Idling the main looper after posting and after handling intents lets queued work finish before
 * the asserts. Clearing a chat resets its count to zero and deletes its channel, and a second test
 * shows that each notification keeps its own chat id.
 */
package io.velvitor.messenger.notification

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import io.velvitor.messenger.shared.NotificationState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationHelperTest {

	@Test
	fun chatNotificationsCountUnreadAndTheirClickAsksToOpenTheChat() {
		val context = RuntimeEnvironment.getApplication()
		val manager = context.getSystemService(NotificationManager::class.java)
		val states = ArrayList<Pair<NotificationState.State, String?>>()
		// Each emitted state is paired with NotificationState.channelId as read at emission time,
		// so the list records which chat each state referred to.
		val subscription = NotificationState.subject.subscribe { states.add(it to NotificationState.channelId) }

		NotificationHelper.sendChatNotify(context, "chat1", "Alice", "hello", 1)
		NotificationHelper.sendChatNotify(context, "chat1", "Alice", "again", 2)
		shadowOf(Looper.getMainLooper()).idle()
		// Two sends for the same chat id add up, giving 1 and then 2.
		assertEquals(2, NotificationHelper.chatMessageCount.value!!["chat1"])
		assertEquals("Alice", manager.getNotificationChannel("chat1").name)
		// The last argument is the id the notification is posted under, so id 2 holds the second
		// text.
		assertEquals("again", shadowOf(shadowOf(manager).getNotification(2)).contentText)

		val click = shadowOf(shadowOf(manager).getNotification(2).contentIntent).savedIntent
		Robolectric.buildIntentService(NotifyService::class.java, click).handleIntent()
		// This intent carries only the vnn_notify_click flag and gives OPEN_VNN_DIALOG. channelId
		// still reads chat1, left over from the first tap.
		Robolectric.buildIntentService(NotifyService::class.java, Intent().putExtra("vnn_notify_click", true)).handleIntent()
		shadowOf(Looper.getMainLooper()).idle()
		assertEquals(listOf(NotificationState.State.OPEN_CHAT_FROM_NOTIFY to "chat1",
				NotificationState.State.OPEN_VNN_DIALOG to "chat1"), states)

		NotificationHelper.clearAllChannelNotify(context, "chat1")
		// The count drops to 0 rather than the key being removed, so the non-null read still
		// works.
		assertEquals(0, NotificationHelper.chatMessageCount.value!!["chat1"])
		assertNull(manager.getNotificationChannel("chat1"))
		subscription.dispose()
	}

	@Test
	fun aTapOnAnOlderChatsNotificationOpensThatChat() {
		val context = RuntimeEnvironment.getApplication()
		val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
		NotificationHelper.sendChatNotify(context, "chat3", "Alice", "hello", 1)
		NotificationHelper.sendChatNotify(context, "chat4", "Bob", "hi", 2)
		// chat3's notification under id 1 still carries its own channelId extra after chat4 is
		// posted, so tapping it opens chat3 rather than the latest chat.
		assertEquals("chat3", shadowOf(manager.getNotification(1).contentIntent).savedIntent.getStringExtra("channelId"))
		assertEquals("chat4", shadowOf(manager.getNotification(2).contentIntent).savedIntent.getStringExtra("channelId"))
	}
}
