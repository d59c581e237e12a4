package io.velvitor

import android.app.IntentService
import android.os.Looper
import org.junit.Assert.assertNotSame
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the services the app started, as the system would, and what they post to the main looper, until none is left. */
internal fun runServices() {
	while (true) {
		shadowOf(Looper.getMainLooper()).idle()
		val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
		@Suppress("UNCHECKED_CAST")
		val service = Class.forName(intent.component!!.className) as Class<IntentService>
		Robolectric.buildIntentService(service, intent).create().handleIntent()
	}
}

/** Makes the request, then runs the services until it hands its reply (waiting for background work a while). */
internal fun <T> awaitReply(request: ((T) -> Unit) -> Unit): T {
	var reply: Any? = Unit
	request { reply = it }
	for (i in 1..300) {
		runServices()
		if (reply !== Unit) break
		Thread.sleep(10)
	}
	assertNotSame("no reply", Unit, reply)
	@Suppress("UNCHECKED_CAST")
	return reply as T
}
