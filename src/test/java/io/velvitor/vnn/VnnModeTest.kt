/*
 * Exercises VNN mode through ApplicationActivity, its mode dialog and VnnSettingsFragment, with
 * the request server and VPN server running in this process. Robolectric records started services
 * instead of running them, so runUntil takes each started intent and runs it by hand: VnnService
 * goes to one shared instance and is logged in connects, while NetworkStateService and any
 * IntentService are built fresh. Each test begins with a valid registered certificate, no
 * subscription certificate, Mode.SIMPLE and VNN_APP selected. Certificates come from
 * RequestServer.certificate for the app's own key with a chosen validity window, and tests wait on
 * VnnClient.vnnState, the current region and the work mode text.
 */
package io.velvitor.vnn

import android.app.Activity
import android.app.IntentService
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import io.velvitor.ApplicationActivity
import io.velvitor.CurrentServerViewModel
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.fragment.info.VnnSettingsFragment
import io.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.persistence.room.entity.VnnApplication
import io.velvitor.security.PKITools
import io.velvitor.server.RequestServer
import io.velvitor.server.VpnServer
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClient.Companion.VNNState
import io.velvitor.vnn.service.NetworkStateService
import io.velvitor.vnn.service.VnnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class VnnModeTest {
	private val app = RuntimeEnvironment.getApplication() as VelviTorApplication
	/**
	 * One service instance keeps its state from one intent to the next.
	 */
	private val vnn = Robolectric.setupService(VnnService::class.java)
	/**
	 * Every intent handed to VnnService is kept here, so a test can read the app list of the last
	 * connection.
	 */
	private val connects = ArrayList<Intent>()
	private lateinit var activity: ApplicationActivity

	@Before
	fun start() {
		RequestServer.start(app)
		VpnServer.start()
		// With a null prepare result VpnService.prepare reports that no user consent is needed.
		ShadowVpnService.setPrepareResult(null)
		PKITools.init(app.filesDir.absolutePath)
		PKITools.removeSubscriptionCert()
		// A valid node certificate, so the tests reach the VPN server.
		PKITools.setRegisteredCert(certificate(true))
		app.mode = Mode.SIMPLE
		VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP // as the mode dialog sets it before starting
		activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
		// runUntil { true } only drains the services started while the activity was set up.
		runUntil { true }
	}

	/** A certificate of the app's key from the request server's root: still valid, or expired yesterday. */
	private fun certificate(valid: Boolean) = System.currentTimeMillis().let {
		// The window begins two days back, so both kinds have started; with DAY at 86,400,000 ms,
		// notBefore is now minus 172,800,000.
		RequestServer.certificate(PKITools.getPublicKey(), "CN=node", it - 2 * DAY, if (valid) it + DAY else it - DAY)
	}

	/** Runs the services the app starts, as the system would, and delivers their replies until [done]. */
	private fun runUntil(done: () -> Boolean) {
		// A 20-second deadline, after which check fails with the current VNN state.
		val end = System.currentTimeMillis() + 20000
		do {
			shadowOf(Looper.getMainLooper()).idle()
			val intent = shadowOf(app).nextStartedService
			when (intent?.component?.className) {
				// Sleeps only while nothing is queued and the wait is not over.
				null -> if (!done()) Thread.sleep(10)
				VnnService::class.java.name -> vnn.onStartCommand(intent.also { connects.add(it) }, 0, 0)
				NetworkStateService::class.java.name -> Robolectric.buildService(NetworkStateService::class.java, intent).create().startCommand(0, 0)
				else -> Class.forName(intent.component!!.className).let { // bound services are listed too: only IntentServices run here
					@Suppress("UNCHECKED_CAST")
					if (IntentService::class.java.isAssignableFrom(it)) Robolectric.buildIntentService(it as Class<IntentService>, intent).create().handleIntent()
				}
			}
			check(System.currentTimeMillis() < end) { "no answer: ${VnnClient.vnnState.value}" }
		} while (intent != null || !done())
	}

	private fun state() = VnnClient.vnnState.value

	/**
	 * The work mode is the text the view model shows, compared with string resources.
	 */
	private fun workMode() = ViewModelProviders.of(activity).get(WorkModeViewModel::class.java).workMode.value

	/**
	 * view!! throws if the dialog is not showing.
	 */
	private fun dialogButton(id: Int) = activity.chooseModeDialog.view!!.findViewById<View>(id)

	@Test
	fun aTapOnTheVnnNotificationOpensTheModeDialogThatTurnsTheVnnOnForTheAppsAndOffAgain() {
		// Sending the notification's content intent is expected to bring up the mode dialog.
		NetworkStateService.makeVnnNotify(app).contentIntent.send()
		runUntil { activity.chooseModeDialog.isAdded }
		assertEquals(View.GONE, dialogButton(R.id.btnVnnAll).visibility) // all traffic needs a subscription

		dialogButton(R.id.btnVnnApp).performClick()
		runUntil { state() == VNNState.VNN_ON }
		// Without a subscription the connection goes to the FREE region, which is also stored as
		// the loaded region.
		assertEquals("FREE", CurrentServerViewModel.getCurrentRegionId().value)
		assertEquals("FREE", PreferenceManager.getDefaultSharedPreferences(app).getString("VNN_REGION_LOADED", null))
		assertEquals(VpnServer.VERSION, VnnClient.serverVersion.value)
		assertEquals(app.getString(R.string.enable_for_app), workMode())

		dialogButton(R.id.btnVnnOff).performClick()
		runUntil { state() == VNNState.VNN_OFF }
		assertEquals(app.getString(R.string.vnn_off), workMode())
	}

	@Test
	fun aValidSubscriptionCertificateConnectsToTheChosenRegionAndReconnectsWhenItChanges() {
		val preferences = PreferenceManager.getDefaultSharedPreferences(app)
		// VNN_REGION_FOR_LOAD picks the region while the subscription certificate is valid.
		preferences.edit().putString("VNN_REGION_FOR_LOAD", "NLD").commit()
		PKITools.setSubscriptionCert(arrayOf(certificate(true)))
		activity.vnnProvider.start()
		runUntil { state() == VNNState.VNN_ON }
		assertEquals("NLD", CurrentServerViewModel.getCurrentRegionId().value)

		preferences.edit().putString("VNN_REGION_FOR_LOAD", "FRA").commit()
		// A region change takes effect only through vnnReconnect.
		activity.vnnReconnect()
		runUntil { state() == VNNState.VNN_ON }
		assertEquals("FRA", CurrentServerViewModel.getCurrentRegionId().value)

		// An expired subscription makes the next reconnect fall back to FREE.
		PKITools.setSubscriptionCert(arrayOf(certificate(false)))
		activity.vnnReconnect()
		runUntil { state() == VNNState.VNN_ON }
		assertEquals("FREE", CurrentServerViewModel.getCurrentRegionId().value)
		activity.vnnProvider.stop()
		runUntil { state() == VNNState.VNN_OFF }
	}

	@Test
	fun anUnreachableServerIsReportedAndAnotherAskedForAndARefusedConnectionIsAnErrorUntilTurnedOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("VNN_REGION_FOR_LOAD", "FIN").commit()
		PKITools.setSubscriptionCert(arrayOf(certificate(true)))
		val reported = RequestServer.connectionResults.size
		// The port was free a moment ago and is closed by use, so a connection there is expected
		// to fail; the property is cleared in finally so later connections use the normal port.
		System.setProperty("velvitor.vpn.port", ServerSocket(0).use { it.localPort }.toString())
		try {
			activity.vnnProvider.start()
			// Waits for a new connection report rather than a state, since the report comes first.
			runUntil { RequestServer.connectionResults.size > reported }
		} finally {
			System.clearProperty("velvitor.vpn.port")
		}
		val result = RequestServer.connectionResults[reported] as Map<*, *>
		// The report recorded by the request server for the failed attempt.
		assertEquals(listOf("FAIL", 4102L), listOf(result["result"], result["code"]))
		// After the report the connection still reaches VNN_ON.
		runUntil { state() == VNNState.VNN_ON }

		PKITools.setSubscriptionCert(arrayOf(certificate(false)))
		// With both the subscription and node certificates expired, a reconnect ends in VNN_ERROR.
		PKITools.setRegisteredCert(certificate(false))
		activity.vnnReconnect()
		runUntil { state() == VNNState.VNN_ERROR }
		assertEquals(app.getString(R.string.vnn_error), workMode())

		// The dialog is set up and shown again by hand, since the error leaves it closed.
		activity.chooseModeDialog.init(activity.vnnProvider, false)
		activity.chooseModeDialog.showNow(activity.supportFragmentManager, "chooseModeDialogTag")
		dialogButton(R.id.btnVnnOff).performClick()
		runUntil { true }
		// Turning VNN off from the error state leads to VNN_OFF.
		assertEquals(VNNState.VNN_OFF, state())
	}

	private fun showVnnSettings() = VnnSettingsFragment().also {
		// commitNow makes the fragment's view available at once.
		activity.supportFragmentManager.beginTransaction().replace(R.id.content, it).commitNow()
	}

	/** Opens the "add app" chooser and waits for its list of [count] apps. */
	private fun chooseApps(fragment: VnnSettingsFragment, count: Int): RecyclerView {
		fragment.requireView().findViewById<View>(R.id.addAppButton).performClick()
		val chooser = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.recycler_applications)
		// The chooser fills its list asynchronously; with the reader installed it must list at
		// least three apps.
		runUntil { (chooser.adapter?.itemCount ?: 0) >= count }
		return chooser
	}

	private fun tile(recycler: RecyclerView, name: String): View {
		// Measuring and laying out makes the RecyclerView create its child rows; only those rows
		// are searched, and first throws if none shows the name.
		recycler.measure(0, 0)
		recycler.layout(0, 0, 1000, 2000)
		return (0 until recycler.childCount).map { recycler.getChildAt(it) }.first { it.findViewById<TextView>(R.id.textview_app_name).text == name }
	}

	/** A second app with a launcher, which the "add app" chooser lists after VelviTor. */
	private fun installReader() {
		val launcher = ComponentName("org.example.reader", "org.example.reader.Main")
		shadowOf(app.packageManager).apply {
			addActivityIfNotPresent(launcher)
			// The launcher filter makes the reader show up in queries for launcher activities.
			addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
		}
	}

	@Test
	fun theAppsSwitchedOnInTheVnnSettingsAreSentToTheVnnServiceUntilRemoved() {
		installReader()
		val fragment = showVnnSettings()
		val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_applications)
		// The DAO is queried on another thread, since Room refuses queries on the main thread by
		// default; get() waits for the result, and only active entries count.
		val stored = { Executors.newSingleThreadExecutor().submit<List<VnnApplication>> {
			VnnSettingsDatabaseHolder.getVnnApplicationsDatabase(app).vnnApplicationDao().all }.get().filter { it.active }.map { it.packageName } }

		// both apps chosen in the "add app" chooser and switched on, then one removed
		val chooser = chooseApps(fragment, 3)
		for (name in listOf("VelviTor", "org.example.reader.Main")) {
			// A long click in the chooser adds the app to the settings list, which runUntil then
			// refreshes before its switch is clicked.
			tile(chooser, name).findViewById<View>(R.id.tile_layout).performLongClick()
			runUntil { true }
			tile(list, name).findViewById<View>(R.id.switch_vnn).performClick()
		}
		runUntil { stored().size == 2 }
		// A long click on a row asks to remove the app, and the positive button confirms.
		tile(list, "org.example.reader.Main").performLongClick()
		(ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		runUntil { stored().size == 1 }

		activity.vnnProvider.start()
		runUntil { state() == VNNState.VNN_ON }
		// Only the app still switched on is sent in the "apps" extra of the last VnnService
		// intent.
		assertEquals(listOf("io.velvitor"), connects.last().getStringArrayListExtra("apps"))
		activity.vnnProvider.stop()
		runUntil { state() == VNNState.VNN_OFF }
	}

	@Test
	fun aRowBoundToAnotherAppLeavesTheSwitchOfTheAppItShowedBefore() {
		installReader()
		val fragment = showVnnSettings()
		val list = fragment.requireView().findViewById<RecyclerView>(R.id.recycler_applications)
		val chooser = chooseApps(fragment, 3)
		for (name in listOf("VelviTor", "org.example.reader.Main")) {
			tile(chooser, name).findViewById<View>(R.id.tile_layout).performLongClick()
			runUntil { true }
		}
		// Adapter positions of the two rows, used to rebind a single view holder by hand.
		val (velvitor, reader) = listOf("VelviTor", "org.example.reader.Main").map { list.getChildAdapterPosition(tile(list, it)) }
		val row = list.getChildViewHolder(tile(list, "VelviTor")) as VnnSettingsFragment.ViewHolder
		val switch = row.itemView.findViewById<SwitchCompat>(R.id.switch_vnn)
		switch.performClick()

		// the row scrolls away and is bound to the reader, switched off, then back to VelviTor
		val adapter = list.adapter as VnnSettingsFragment.ApplicationsListAdapter
		// Bound to the reader, whose switch was never turned on, the same switch must show
		// unchecked.
		adapter.onBindViewHolder(row, reader)
		assertFalse(switch.isChecked)
		// Bound back to VelviTor, it must show the state switched on earlier.
		adapter.onBindViewHolder(row, velvitor)
		assertTrue(switch.isChecked)
	}

	@Test
	fun anAppNotInstalledIsDownloadedFromItsPageWhichIsReloadedWhenTheInstallerReturns() {
		val fragment = showVnnSettings()
		// Without the reader the chooser lists two apps, one of them "Linked In"; confirming the
		// dialog loads its download page.
		tile(chooseApps(fragment, 2), "Linked In").performLongClick()
		(ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		runUntil { true }
		val browser = shadowOf(fragment.requireView().findViewById<WebView>(R.id.browser_view))
		assertEquals(fragment.linkedInDownloadUrl, browser.lastLoadedUrl)

		// A download of the APK type starts the installer activity for a result.
		browser.downloadListener.onDownloadStart(fragment.linkedInDownloadUrl, "", "", "application/vnd.android.package-archive", 0)
		val install = shadowOf(activity).nextStartedActivityForResult
		assertEquals(VnnSettingsFragment.INSTALL_APK, install.requestCode)
		shadowOf(activity).receiveResult(install.intent, Activity.RESULT_OK, null)
		// A RESULT_OK from the installer reloads the page exactly once.
		assertEquals(1, browser.reloadInvocations)
	}

	private companion object {
		/**
		 * Milliseconds in one day.
		 */
		const val DAY = 86400000L
	}
}
