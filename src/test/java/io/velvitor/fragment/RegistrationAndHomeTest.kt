/*
 * End-to-end Robolectric tests of registration and the home screen, run against the local
 * RequestServer and VpnServer started before each test. await drives everything. Each round idles
 * the main looper and runs at most one started service by hand: VnnService on one instance kept
 * for the test, NetworkStateService through startCommand, and IntentServices through handleIntent.
 * Its condition is checked only in rounds with no service waiting. The subscription certificate is
 * removed before and after each test and the cover table is cleared after. The activity controller
 * is built in setup but set up inside each test.
 */
package io.velvitor.fragment

import android.app.Activity
import android.app.IntentService
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mfcoin.core.wallet.Wallet
import io.velvitor.ApplicationActivity
import io.velvitor.CurrentServerViewModel
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.fragment.dialog.RegionDialog
import io.velvitor.fragment.home.HomeFragment
import io.velvitor.payment.PurchaseType
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.dao.CryptoCoverDao
import io.velvitor.security.PKITools
import io.velvitor.server.RequestServer
import io.velvitor.server.VpnServer
import io.velvitor.transport.CommandService
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClient.Companion.VNNState
import io.velvitor.vnn.service.NetworkStateService
import io.velvitor.vnn.service.VnnService
import io.velvitor.wallet.Constants
import io.velvitor.wallet.ui.IntroActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.security.cert.X509Certificate
import java.text.DateFormat
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class RegistrationAndHomeTest {
	private val app = RuntimeEnvironment.getApplication() as VelviTorApplication
	/**
	 * This one VnnService instance receives every VNN start, so its state carries across its
	 * commands within a test.
	 */
	private val vnn = Robolectric.setupService(VnnService::class.java)
	private lateinit var controller: ActivityController<ApplicationActivity>
	private val activity get() = controller.get()

	@Before
	fun start() {
		RequestServer.start(app)
		VpnServer.start()
		// A null prepare result makes VpnService.prepare report that no user consent is needed, so
		// the VNN can start without a consent activity.
		ShadowVpnService.setPrepareResult(null)
		PKITools.init(app.filesDir.absolutePath)
		PKITools.removeSubscriptionCert()
		controller = Robolectric.buildActivity(ApplicationActivity::class.java)
	}

	@After
	fun end() {
		PKITools.removeSubscriptionCert()
		CommandService.showSubscriptionListener.value = false
		covers { it.clear() }
	}

	/** Runs [query] on the crypto cover database, off the main thread as Room wants. */
	private fun <T> covers(query: (CryptoCoverDao) -> T): T =
		Executors.newSingleThreadExecutor().submit<T> { query(CryptoCoverDatabaseHolder.getDatabase(app).cryptoCoverDao()) }.get()

	/** Runs the app, the services it starts (the VNN's too) and what they post, until [what] gives something. */
	private fun <T : Any> await(what: () -> T?): T {
		// At most 2000 rounds, and the 10 ms sleep comes only in rounds with no service waiting,
		// so sleeping adds up to about 20 seconds at most.
		repeat(2000) {
			shadowOf(Looper.getMainLooper()).idle()
			val intent = shadowOf(app).nextStartedService
			when (intent?.component?.className) {
				null -> {
					what()?.let { return it }
					Thread.sleep(10)
				}
				VnnService::class.java.name -> vnn.onStartCommand(intent, 0, 0)
				NetworkStateService::class.java.name -> Robolectric.buildService(NetworkStateService::class.java, intent).create().startCommand(0, 0)
				else -> Class.forName(intent.component!!.className).let {
					@Suppress("UNCHECKED_CAST")
					if (IntentService::class.java.isAssignableFrom(it)) Robolectric.buildIntentService(it as Class<IntentService>, intent).create().handleIntent()
				}
			}
		}
		throw AssertionError("not reached")
	}

	/**
	 * Waits until the fragment in R.id.content is a T. The safe cast gives null while another
	 * fragment is there, so await retries.
	 */
	private inline fun <reified T : Fragment> content() = await { activity.supportFragmentManager.findFragmentById(R.id.content) as? T }

	/**
	 * Waits for the view to exist before clicking it.
	 */
	private fun click(id: Int) = await { activity.findViewById<View>(id) }.performClick()

	/** Signs in [email] through the app's Google sign-in. */
	private fun signIn(email: String) {
		click(R.id.button_google)
		val started = await { shadowOf(activity).nextStartedActivityForResult }
		// The account is handed over as a system property that is set only while the chooser
		// activity is created and its result intent is read.
		System.setProperty("velvitor.signin.account", email)
		val chooser = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
		val result = shadowOf(Robolectric.buildActivity(chooser, started.intent).create().get()).resultIntent
		System.clearProperty("velvitor.signin.account")
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
	}

	private fun text(fragment: Fragment, id: Int) = fragment.requireView().findViewById<TextView>(id).text.toString()

	/** Registers a new wallet from the first screen: IntroActivity creates it, the app registers its key on return. */
	private fun registerWallet(): HomeFragment {
		controller.setup()
		click(R.id.button_create)
		click(R.id.button_crypto)
		val intro = Robolectric.buildActivity(IntroActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
		intro.findViewById<View>(R.id.intro_continue).performClick()
		// Pausing and then resuming the activity is the return from IntroActivity.
		controller.pause().resume()
		return content()
	}

	@Test
	fun theFirstStartOffersLogInOrCreateAndAnAccountNotRegisteredStaysThere() {
		controller.setup()
		content<ChooseFragment>()
		click(R.id.button_login)
		signIn("${UUID.randomUUID()}@gmail.example")
		// The alert is polled for, since it appears only after the sign-in reply has been handled.
		val alert = await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
		assertEquals(app.getString(R.string.account_not_registered), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
		assertEquals(Mode.INIT, app.mode)
		content<ChooseFragment>()
	}

	@Test
	fun aGoogleAccountCreatesASimpleAccountThatTheNextStartKeepsAndANewWalletJoins() {
		controller.setup()
		click(R.id.button_create)
		signIn("${UUID.randomUUID()}@gmail.example")
		content<HomeFragment>()
		assertEquals(Mode.SIMPLE, app.mode)
		// A new controller stands for the next start of the app, which must open home again rather
		// than the choose screen.
		controller = Robolectric.buildActivity(ApplicationActivity::class.java).setup()
		val home = content<HomeFragment>()
		// a wallet created on the home screen joins the account
		click(R.id.button_create)
		Robolectric.buildActivity(IntroActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get().findViewById<View>(R.id.intro_continue).performClick()
		controller.pause().resume()
		// The wallet joining the account shows as the mode turning to WALLET.
		await { Unit.takeIf { app.mode == Mode.WALLET } }
		assertEquals(View.GONE, home.requireView().findViewById<View>(R.id.createAccountBlock).visibility)
	}

	@Test
	fun anAccountCreatedWhileTheAppIsAwayShowsHomeOnReturn() {
		controller.setup()
		click(R.id.button_create)
		signIn("${UUID.randomUUID()}@gmail.example")
		// The activity is stopped before the account reply is handled, so the mode changes while
		// it is away. After start and resume it must show home.
		controller.pause().stop()
		await { Unit.takeIf { app.mode == Mode.SIMPLE } }
		controller.start().resume()
		content<HomeFragment>()
	}

	@Test
	fun aNewWalletRegistersItsKeyInWalletModeAndInstallsTheCertificates() {
		// Taken before registration, so the test can check that registration installs a different
		// certificate, signed by the root.
		val before = PKITools.getCertAndKey().certificate
		registerWallet()
		assertEquals(Mode.WALLET, app.mode)
		val registered = PKITools.getCertAndKey().certificate as X509Certificate
		assertNotEquals(before, registered)
		registered.verify(PKITools.getRootCert()!!.publicKey)
		assertEquals("CN=VelviTor Root", PKITools.getRootCert()!!.subjectX500Principal.name)
	}

	@Test
	fun aRegionPickedInTheDialogIsStoredAndReconnectsTheRunningVnn() {
		val now = System.currentTimeMillis()
		// One certificate, valid from a day before now to a day after, serves as both the
		// registered and the subscription certificate.
		val certificate = RequestServer.certificate(PKITools.getPublicKey(), "CN=node", now - DAY, now + DAY)
		PKITools.setRegisteredCert(certificate)
		PKITools.setSubscriptionCert(arrayOf(certificate))
		app.mode = Mode.SIMPLE
		val preferences = PreferenceManager.getDefaultSharedPreferences(app)
		// commit, not apply, so the region is written synchronously before the activity starts.
		preferences.edit().putString("VNN_REGION_FOR_LOAD", "NLD").commit()
		controller.setup()
		val home = content<HomeFragment>()
		VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP // as the mode dialog sets it
		activity.vnnProvider.start()
		await { CurrentServerViewModel.getCurrentRegionId().value?.takeIf { VnnClient.vnnState.value == VNNState.VNN_ON } }

		click(R.id.linearlayout_region)
		// The recycler is measured and laid out by hand so that its rows exist as children that
		// can be clicked.
		val regions = await { home.childFragmentManager.findFragmentByTag("RegionDialogFragment") as? RegionDialog }
			.requireView().findViewById<RecyclerView>(R.id.recycler_regions).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
		(0 until regions.childCount).map { regions.getChildAt(it) as TextView }.first { it.text == "France" }.performClick()
		assertEquals("FRA", preferences.getString("VNN_REGION_FOR_LOAD", null))
		await { CurrentServerViewModel.getCurrentRegionId().value?.takeIf { it == "FRA" && VnnClient.vnnState.value == VNNState.VNN_ON } }
		assertEquals("France", text(home, R.id.textview_region))
		activity.vnnProvider.stop()
		// The test ends only once the state is back to VNN_OFF.
		await { VnnClient.vnnState.value?.takeIf { it == VNNState.VNN_OFF } }
	}

	@Test
	fun theCryptoCoverScreenShowsTheDatesAndProfitTheServerAnswers() {
		registerWallet()
		click(R.id.home_crypto_icon)
		// no cover yet: the message, not the dates
		content<CryptoCoverFragment>().requireView().let {
			assertEquals(View.VISIBLE, it.findViewById<View>(R.id.home_crypto_message).visibility)
			assertEquals(View.GONE, it.findViewById<View>(R.id.home_crypto_info).visibility)
		}
		activity.onBackPressed()
		content<HomeFragment>()
		// A free cover purchase is started directly. Its success shows as a subscription
		// certificate returned by PKITools.getSubCert.
		activity.onStartPurchaseFlowEvent("inapp", "cover_free", "Crypto cover, free period", PurchaseType.COVER)
		val cover = await { PKITools.getSubCert() }
		click(R.id.home_crypto_icon)
		val screen = content<CryptoCoverFragment>()
		val swipe = screen.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)
		// the pull down
		val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
		pull.onRefresh()
		val until = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cover.notAfter)
		// The expected text uses the default locale's short date-time format.
		await { Unit.takeIf { text(screen, R.id.crypto_cover_expired) == until } }
		assertEquals(until, text(screen, R.id.crypto_cover_period_expired))
		assertEquals(listOf("0.00 MFC", "0.00 MFC"), listOf(text(screen, R.id.crypto_cover_profit), text(screen, R.id.crypto_cover_exp_profit)))
		// and keeps it for the home screen
		assertEquals(cover.notAfter.time / 1000, await { covers { it.getAll().firstOrNull()?.takeIf { c -> c.enabled } } }.coverExpiredDate!! / 1000)
		// a pull down left before its answer
		covers { it.clear() }
		// The table was just cleared, so the record found below can only come from this last
		// refresh, whose reply arrives after Back.
		pull.onRefresh()
		activity.onBackPressed()
		content<HomeFragment>()
		await { covers { it.getAll().firstOrNull() } }
	}

	private companion object {
		/**
		 * Milliseconds in a day.
		 */
		const val DAY = 86400000L
	}
}
