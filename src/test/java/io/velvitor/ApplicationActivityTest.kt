/*
 * Robolectric tests of ApplicationActivity's start. The first checks the content container and the
 * five-item bottom navigator, and that a NavigationState change marks the matching item once the
 * main looper is idled. The second starts the local RequestServer with a new wallet in WALLET mode
 * and waits for both Firebase user ids and the firebaseIdSent preference. It then starts the
 * activity again and checks which services that second start launches.
 */
package io.velvitor

import android.preference.PreferenceManager
import com.mfcoin.core.wallet.Wallet
import io.velvitor.messenger.service.SupportMessageService
import io.velvitor.messenger.service.UserMessagesService
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState
import io.velvitor.security.service.PKIService.RequestCode
import io.velvitor.server.RequestServer
import io.velvitor.transport.FirebaseHelper
import io.velvitor.wallet.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ApplicationActivityTest {

	@Test
	fun startsWithTheNavigatorAndMarksTheSelectedItem() {
		Robolectric.buildActivity(ApplicationActivity::class.java).setup().use { controller ->
			val activity = controller.get()
			assertNotNull(activity.findViewById(R.id.content))
			val navigator = activity.findViewById<MFNavigationView>(R.id.bottom_navigator)
			assertEquals(5, navigator.childCount)
			NavigationState.putState(NavigationState.State.WALLET)
			// NavigationState is delivered on the main looper, so the active item changes only
			// after the looper is idled.
			shadowOf(Looper.getMainLooper()).idle()
			assertEquals(activity.findViewById(R.id.menu_item_wallet), navigator.getActiveItem())
			runServices() // the app signs in to its server at every start
		}
	}

	@Test
	fun onceRegisteredSignsTheAppAndTheWalletInAndSendsThePublicKeyOnce() {
		val application = RuntimeEnvironment.getApplication() as VelviTorApplication
		RequestServer.start(application)
		application.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		application.mode = Mode.WALLET
		Robolectric.buildActivity(ApplicationActivity::class.java).setup()
		awaitReply<String> { done -> FirebaseHelper.accUidObservable.filter { it.isNotEmpty() }.subscribe { done(it) } }
		awaitReply<String> { done -> FirebaseHelper.appUidObservable.filter { it.isNotEmpty() }.subscribe { done(it) } }
		val preferences = PreferenceManager.getDefaultSharedPreferences(application)
		// The id is sent by a service in the background: up to 300 rounds of running services 10
		// ms apart, about three seconds, before the assertion below fails.
		for (i in 1..300) if (preferences.getBoolean("firebaseIdSent", false)) break else { runServices(); Thread.sleep(10) }
		assertTrue(preferences.getBoolean("firebaseIdSent", false))
		Robolectric.buildActivity(ApplicationActivity::class.java).setup()
		// it binds the messenger's services, and asks PKIService for no public key (the home screen asks for the subscription)
		val started = generateSequence { shadowOf(application).nextStartedService }.toList()
		assertEquals(listOf(SupportMessageService::class.java.name, UserMessagesService::class.java.name), started.take(2).map { it.component!!.className })
		assertTrue(started.none { it.getSerializableExtra("request") == RequestCode.GET_PUBLIC_KEY })
	}
}
