package io.velvitor

import android.app.IntentService
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import org.junit.Assert.assertNotSame
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Runs the services the app started, as the system would, and what they post to the main looper, until none is left
 * (bound services, which Robolectric lists as started too, are created by [bindable]). */
internal fun runServices() {
	while (true) {
		// Idled first, since work posted to the main looper may start further services.
		shadowOf(Looper.getMainLooper()).idle()
		val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: break
		// Only IntentServices are run. Any other intent is taken off the queue and dropped.
		val service = Class.forName(intent.component!!.className)
		@Suppress("UNCHECKED_CAST")
		if (IntentService::class.java.isAssignableFrom(service)) Robolectric.buildIntentService(service as Class<IntentService>, intent).create().handleIntent()
	}
}

/** Makes the request, then runs the services until it hands its reply (waiting for background work a while). */
internal fun <T> awaitReply(request: ((T) -> Unit) -> Unit): T {
	// Unit marks "no reply yet", so a null reply still counts as one. A reply of Unit itself would
	// not.
	var reply: Any? = Unit
	request { reply = it }
	// At most 300 rounds, 10 ms apart, which is about three seconds of sleeping.
	for (i in 1..300) {
		runServices()
		if (reply !== Unit) break
		Thread.sleep(10)
	}
	assertNotSame("no reply", Unit, reply)
	@Suppress("UNCHECKED_CAST")
	return reply as T
}

/** Creates the service as the system would for the app's bindService, which then hands the service's binder. */
internal fun <T : Service> bindable(service: Class<T>): ServiceController<T> {
	val application = RuntimeEnvironment.getApplication()
	val intent = Intent(application, service)
	val controller = Robolectric.buildService(service, intent).create()
	// Registers the binder under the intent's component, so the app's bindService for it connects
	// to this instance.
	shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, controller.get().onBind(intent))
	return controller
}

/** Runs the services until [check] gives a value, [tries] times at most, 10 ms apart. */
internal fun <T : Any> until(tries: Int, check: () -> T?): T {
	repeat(tries) {
		runServices()
		// The first non-null value ends the wait.
		check()?.let { return it }
		Thread.sleep(10)
	}
	throw AssertionError("condition not reached")
}

/** The value at [ref], read once. */
internal fun read(ref: DatabaseReference): DataSnapshot =
	RxFirebaseDatabase.getInstance(ref).onSingleValueEvent().test().also { shadowOf(Looper.getMainLooper()).idle() }.values()[0]
