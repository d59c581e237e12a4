/*
 * Checks that GoogleSignInManager has no account at first and that signIn starts an activity for
 * result with the given request code. On the test machine, that activity finishes with RESULT_OK,
 * after which the manager reports the machine's account, and signOut clears it again.
 */
package io.velvitor.payment

import android.app.Activity
import io.velvitor.ApplicationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GoogleSignInManagerTest {

	@Test
	fun signsInWithTheAccountSetOnThisMachineAndSignsOut() {
		val manager = GoogleSignInManager(RuntimeEnvironment.getApplication())
		assertNull(manager.signedIn)
		val activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
		manager.signIn(activity, 10)
		val started = shadowOf(activity).nextStartedActivityForResult
		assertEquals(10, started.requestCode)
		// Loads the launched activity's class from the started intent, so the test builds whatever
		// activity the manager chose without naming it.
		val chooser = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
		val signIn = Robolectric.buildActivity(chooser, started.intent).create().get()
		// Creating the sign-in activity is enough for it to finish with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(signIn).resultCode)
		assertEquals("user@localhost", manager.signedIn!!.email)
		manager.signOut()
		assertNull(manager.signedIn)
	}
}
