/*
 * Subscribes to Generator's observable and checks that five errors reach the subscriber before a
 * value.
 */
package io.velvitor.tests

import io.reactivex.Notification
import io.velvitor.until
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GeneratorTest {

	@Test
	fun theTicksBringFiveErrorsAndThenTheValueToTheSubscriber() {
		val got = ArrayList<Notification<String>>()
		// Both the value and error callbacks append to one list, so their order is kept.
		val subscription = Generator().getObservable().subscribe({ got.add(it) }, { got.add(Notification.createOnError(it)) })
		// ticks 3 s after subscribing, then every 2 s
		val last = until(2000) { got.getOrNull(5) }
		subscription.dispose()
		assertEquals(listOf(true, true, true, true, true), got.take(5).map { it.isOnError })
		assertEquals(true, last.isOnNext)
	}
}
