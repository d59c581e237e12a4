/*
 * Drives the payment screens of the whole app end to end under Robolectric, for both the Google
 * Play products and the crypto cover paid in MFC. Each test calls open to build a fresh
 * ApplicationActivity in one mode and register a new account, then clicks the Payment tab. The
 * helpers find shown buttons and texts, poll with await until a view, dialog or fragment appears,
 * and read the subscription certificate from PKIService. Tests share the key store and the
 * subscription flag, so end() resets both after every test. Some tests also restore server
 * products, store purchases or cover rows they changed.
 */
package io.velvitor.payment

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.PlayStore
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.wallet.Wallet
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.ApplicationActivity
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.SIGN_IN
import io.velvitor.VelviTorApplication
import io.velvitor.awaitReply
import io.velvitor.fragment.payment.PaymentFragment
import io.velvitor.fragment.payment.SubscriptionInfoFragment
import io.velvitor.fragment.payment.VnnPaymentChooseFragment
import io.velvitor.fragment.payment.viewmodel.CryptoCoverViewModel
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.payment.viewmodel.BalanceViewModel
import io.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import io.velvitor.runServices
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.OperationCompleteReceiver
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.security.service.receiver.SubCertReceiver
import io.velvitor.server.RequestServer
import io.velvitor.transport.CommandService
import io.velvitor.transport.FirebaseHelper
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.wallet.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.security.cert.X509Certificate
import java.time.Duration
import java.util.UUID
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {

	/**
	 * Cast to VelviTorApplication so tests can switch its mode, wallet and accounts directly.
	 */
	private val app = RuntimeEnvironment.getApplication() as VelviTorApplication
	/**
	 * Shadow of the main looper, which await and the tests advance by hand because Robolectric
	 * does not run it on its own.
	 */
	private val looper = shadowOf(Looper.getMainLooper())
	/**
	 * Set by open() or by the sign-in test, and read by every view helper.
	 */
	private lateinit var activity: ApplicationActivity

	@Before
	fun start() = RequestServer.start(app)

	@After
	fun end() {
		// the key store and the subscription flag outlive a test
		CommandService.showSubscriptionListener.value = false
		// awaitReply returns the value handed to reply. Both callbacks reply, so a failed removal
		// still ends teardown, and its Boolean is discarded.
		awaitReply<Boolean> { reply ->
			PKIService.removeSubscriptionCert(app, object : OperationCompleteReceiver.Callback {
				override fun onSuccess() = reply(true)
				override fun onError(error: String) = reply(false)
			})
		}
	}

	/** Starts the app registered in [mode] with a new account, [before] the Payment item opens the Payment tab. */
	private fun open(mode: Mode, before: () -> Unit = {}) {
		// Wallet mode needs a wallet, so a new mnemonic wallet with the supported coins replaces
		// the current one before the mode is set.
		if (mode == Mode.WALLET) app.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		app.mode = mode
		// setup() takes the activity through create, start and resume, so its views exist for
		// findViewById.
		activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
		runServices()
		// The public key fetched here is what registerNode sends for the new node.
		val key = awaitReply<String> { reply ->
			PKIService.getPublicKey(app, object : PublicKeyReceiver.Callback {
				override fun onSuccess(publicKey: String) = reply(publicKey)
				override fun onError(error: String) = reply(error)
			})
		}
		awaitReply<Any> { reply ->
			FirebaseTransportService.registerNode(app, "${UUID.randomUUID()}@gmail.example", null, key, true, object : TransportService.DataCallbackAsync<Any> {
				override fun onDataReceived(result: Any) = reply(result)
				override fun onError(message: String) = reply(message)
			})
		}
		// Runs after registration but before the tab is clicked, so any server data it writes is
		// in place when the Payment screens load.
		before()
		activity.findViewById<View>(R.id.menu_item_payment).performClick()
	}

	/** Runs the app until [what] gives something. */
	private fun <T : Any> await(what: () -> T?): T {
		// Each of the 300 rounds runs services, advances the main looper by 10 ms, checks, then
		// sleeps 5 ms of real time. That gives about 3 s of looper time before "not reached" is
		// thrown.
		repeat(300) {
			runServices()
			looper.idleFor(Duration.ofMillis(10))
			// A non-null result leaves await at once through a non-local return from the repeat
			// lambda.
			what()?.let { return it }
			Thread.sleep(5)
		}
		throw AssertionError("not reached")
	}

	/** The views of [type] that the screen shows. */
	private fun <T : View> shown(type: Class<T>, view: View = activity.window.decorView): List<T> = when {
		// A hidden view drops its whole subtree, so views inside a hidden container are never
		// listed.
		!view.isShown -> emptyList()
		// The type check comes before the ViewGroup case, so a matching container is returned
		// without searching its children.
		type.isInstance(view) -> listOf(type.cast(view))
		// Children are walked depth-first in index order, so the list follows layout order. The
		// first test relies on this for its order of buttons.
		view is ViewGroup -> (0 until view.childCount).flatMap { shown(type, view.getChildAt(it)) }
		else -> emptyList()
	}

	private fun buttons() = shown(Button::class.java)

	/**
	 * Button extends TextView, so button labels appear here too.
	 */
	private fun texts() = shown(TextView::class.java).map { it.text.toString() }

	/**
	 * Matches by prefix so a label with a price still counts. For example, "VNN for 12 months"
	 * matches "VNN for 12 months - $39.99".
	 */
	private fun click(text: String) = await { buttons().firstOrNull { it.text.startsWith(text) } }.performClick()

	/**
	 * Null while the content is not a PaymentFragment. Otherwise it is whichever child fragment
	 * currently sits in vnn_content.
	 */
	private fun paymentContent() = (activity.supportFragmentManager.findFragmentById(R.id.content) as? PaymentFragment)
		?.childFragmentManager?.findFragmentById(R.id.vnn_content)

	/**
	 * The cast lets a missing tag give null, so await keeps polling until the order dialog is
	 * added.
	 */
	private fun orderDialog() = await { activity.supportFragmentManager.findFragmentByTag("orderDialogTag") as DialogFragment? }

	/** Waits for an alert with [message], then closes it. */
	private fun alert(message: Int) {
		// takeIf(isShowing) keeps an alert already dismissed by an earlier alert() call from being
		// taken again.
		val dialog = await { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing } }
		assertEquals(app.getString(message), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
		dialog.dismiss()
	}

	/**
	 * onError also replies null, so a null result means either no certificate or a failed read.
	 */
	private fun subscription() = awaitReply<X509Certificate?> { reply ->
		PKIService.getSubCert(app, object : SubCertReceiver.Callback {
			override fun onSuccess(subsCert: X509Certificate?) = reply(subsCert)
			override fun onError(error: String) = reply(null)
		})
	}

	@Test
	fun theGooglePlayTabOffersTheServersProductsThatTheStoreKnows() {
		// A lambda, so every use builds the reference from FirebaseHelper anew.
		val database = { FirebaseHelper.getDatabase(app, "application").child("products") }
		var products: Any? = null
		open(Mode.SIMPLE) {
			// Saves the current products node before changing it. test() subscribes, looper.idle()
			// delivers the single value, and values()[0] is that snapshot.
			products = RxFirebaseDatabase.getInstance(database()).onSingleValueEvent().test().also { looper.idle() }.values()[0].value
			// Three product ids are written with price 1, and vnn_week is absent from the expected
			// buttons below.
			database().child("store/google").setValue(listOf("vnn_1_month", "vnn_week", "vnn_12_months").map { mapOf("productId" to it, "price" to 1L) })
			database().child("version").setValue(2)
		}
		try {
			val offered = await { buttons().map { it.text.toString() }.takeIf { it.isNotEmpty() } }
			// The asserted prices differ from the price 1 written to the server.
			assertEquals(listOf("VNN for 1 month - $4.99", "VNN for 12 months - $39.99"), offered)
			assertEquals(1, (paymentContent() as VnnPaymentChooseFragment).requireView().findViewById<ViewPager>(R.id.vpPager).adapter!!.count)
		} finally {
			// Puts the saved products back even when an assertion fails, since the database
			// outlives the test.
			database().setValue(products)
		}
	}

	@Test
	fun theCoverPageShowsTheRateThatComesAfterItsList() {
		open(Mode.WALLET)
		// Waits for the cover list to be shown before setting the rate, because the test checks a
		// rate that arrives after the list.
		await { buttons().firstOrNull { it.text.startsWith("Crypto cover for 1 month") } }
		ViewModelProviders.of(activity).get(CryptoCoverViewModel::class.java).run {
			currency.value = "USD"
			// 2_500_000 units are shown as "2.50 MFC", so one MFC is 1,000,000 units shown with
			// two decimals.
			rate.value = 2_500_000
		}
		await { texts().takeIf { "Rate: 2.50 MFC for 1 USD" in it } }
	}

	@Test
	@Config(qualifiers = "w900dp-h600dp-land")
	fun theCoverPageInLandscapeShowsTheBalanceThatComesAfterItsList() {
		open(Mode.WALLET)
		await { buttons().firstOrNull { it.text.startsWith("Crypto cover for 1 month") } }
		// The balance starts as 0.00 MFC before the view model gets a value.
		await { texts().takeIf { "0.00 MFC" in it } }
		// 1_500_000 units become "1.50 MFC" under the same scale as the rate.
		ViewModelProviders.of(activity).get(BalanceViewModel::class.java).balance.value = Value.valueOf(MfcoinMain.get(), 1_500_000)
		await { texts().takeIf { "1.50 MFC" in it } }
	}

	@Test
	fun anOrderCancelledFromItsDialogIsOfferedAnewAndAPlayPurchaseNotMadeEndsUnpaid() {
		open(Mode.SIMPLE)
		// A lambda, so after the order is reopened it reads the id of the new dialog.
		val orderId = { orderDialog().requireView().findViewById<TextView>(R.id.order_id).text.toString() }
		click("VNN for 12 months")
		val cancelled = orderId()
		orderDialog().requireView().findViewById<Button>(R.id.button_cancel).performClick()
		// Unit.takeIf turns the removal of the dialog fragment into the non-null value that await
		// waits for.
		await { Unit.takeIf { activity.supportFragmentManager.findFragmentByTag("orderDialogTag") == null } }
		click("VNN for 12 months")
		assertNotEquals(cancelled, orderId())
		// No purchase is recorded in PlayStore here, so paying ends in the user_payment_cancel
		// alert and no certificate.
		orderDialog().requireView().findViewById<Button>(R.id.button_pay).performClick()
		alert(R.string.user_payment_cancel)
		await { paymentContent() as? VnnPaymentChooseFragment }
		assertNull(subscription())
	}

	@Test
	fun aRecordedPlayPurchaseInstallsTheSubscriptionUntilItIsCancelled() {
		open(Mode.SIMPLE)
		val token = UUID.randomUUID().toString()
		// Makes the store report a vnn_1_month purchase under this random token, which the finally
		// block later consumes.
		PlayStore.recordPurchase("vnn_1_month", token)
		try {
			click("VNN for 1 month")
			orderDialog().requireView().findViewById<Button>(R.id.button_pay).performClick()
			await { paymentContent() as? SubscriptionInfoFragment }
			// The certificate subject carries the bought product id after "x:".
			assertEquals("CN=x:vnn_1_month", subscription()!!.subjectX500Principal.name)
			// a second order while the subscription is active is refused by the server
			activity.onStartPurchaseFlowEvent("inapp", "vnn_12_months", "VNN for 12 months", PurchaseType.GOOGLE)
			alert(R.string.already_activated)
			// five taps on the title show the cancel button
			repeat(5) { paymentContent()!!.requireView().findViewById<View>(R.id.main_home_title).performClick() }
			// The confirmation dialog's positive button performs the cancel, which is confirmed by
			// the subscription_deleted alert.
			click(app.getString(R.string.cancel_subscription))
			(ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
			alert(R.string.subscription_deleted)
			await { paymentContent() as? VnnPaymentChooseFragment }
			assertNull(subscription())
		} finally {
			// the store outlives a test
			activity.payManager!!.billingManager.consumeSku(token, ConsumeResponseListener { _, _ -> })
			looper.idle()
		}
	}

	@Test
	fun aFreeCoverOrderGetsItsCertificate() {
		open(Mode.WALLET)
		// The free period goes straight to the subscription info without an order dialog being
		// used.
		click("Crypto cover, free period")
		await { paymentContent() as? SubscriptionInfoFragment }
		assertEquals("CN=x:cover_free", subscription()!!.subjectX500Principal.name)
	}

	@Test
	fun aCoverIsPaidOnlyWhenReportedThenItsNextPeriodFromTheWalletOnce() {
		open(Mode.WALLET)
		click("Crypto cover for 1 month")
		val orderId = orderDialog().requireView().findViewById<TextView>(R.id.order_id).text.toString()
		// 10.00 MFC is the 10_000_000 units that are later stored as periodCost.
		assertEquals("10.00 MFC", orderDialog().requireView().findViewById<TextView>(R.id.coin_amount).text.toString())
		orderDialog().requireView().findViewById<Button>(R.id.button_pay).performClick()
		// Pay starts another activity whose data URI carries the order id as its orderId
		// parameter.
		assertEquals(orderId, await { shadowOf(app).nextStartedActivity }.data!!.getQueryParameter("orderId"))
		// the opened page pays nothing
		click("Crypto cover for 1 month")
		// Before payCover reports the order, opening it again only shows purchase_in_process.
		alert(R.string.purchase_in_process)
		orderDialog().dismiss()
		// The paid period ends two days ahead: now plus 2 × 86,400,000 = 172,800,000 ms.
		val periodEnd = System.currentTimeMillis() + 2 * DAY
		RequestServer.payCover(orderId, periodEnd)
		click("Crypto cover for 1 month")
		alert(R.string.subs_paid)
		await { paymentContent() as? SubscriptionInfoFragment }
		assertEquals("CN=x:cover_1_month", subscription()!!.subjectX500Principal.name)
		// Room is read on a new single-thread executor, and get() blocks for the first stored
		// cover or null.
		val stored = { Executors.newSingleThreadExecutor().submit<CryptoCover?> { CryptoCoverDatabaseHolder.getDatabase(app).cryptoCoverDao().getAll().firstOrNull() }.get() }
		// The stored row holds the order id, a cost of 10,000,000 units (10.00 MFC) and an expiry
		// equal to periodEnd.
		assertEquals(listOf(orderId, 10_000_000L, periodEnd), await { stored() }.run { listOf(id, periodCost, periodExpiredDate) })

		// the next period, paid from the wallet's send screen that its order opens
		val account = app.allAccounts[0].apply { setConnection(CoinNetwork.get()) }
		CoinNetwork.get().fund(account.receiveAddress, Value.valueOf(MfcoinMain.get(), 20_000_000))
		click(app.getString(R.string.pay_next_period))
		orderDialog().requireView().findViewById<Button>(R.id.button_pay).performClick()
		// The wallet screen is built from the intent that the order's pay button started.
		val wallet = Robolectric.buildActivity(ApplicationActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup().get()
		wallet.findViewById<Button>(R.id.send_button).performClick()
		// Lets the main-thread work queued by send run before confirm is pressed.
		looper.idle()
		wallet.findViewById<Button>(R.id.make_tx_confirm).performClick()
		click(app.getString(R.string.pay_next_period))
		alert(R.string.subs_paid)
		// The next period starts at the old end and lasts 30 days. Its end is periodEnd +
		// 2,592,000,000 ms, and the wait holds until the row shows that start.
		assertEquals(listOf(periodEnd, periodEnd + 30 * DAY), await { stored()?.takeIf { it.periodStartDate == periodEnd } }.run { listOf(periodStartDate, periodExpiredDate) })
		// Both sides are cut to whole seconds before they are compared.
		assertEquals((periodEnd + 30 * DAY) / 1000, subscription()!!.notAfter.time / 1000)
		// Ordering the same next period again is refused with next_period_already_payed.
		activity.onCreateOrderRequest("inapp", orderId, "next", PurchaseType.COVER_PERIOD, 0, "MFC", true)
		alert(R.string.next_period_already_payed)
		// Empties the cover table so its row does not reach the other tests.
		Executors.newSingleThreadExecutor().submit { CryptoCoverDatabaseHolder.getDatabase(app).cryptoCoverDao().clear() }.get()
	}

	@Test
	fun signInAsksForTheAccountAndHandsItToTheScreens() {
		// No open() here, since signing in needs neither a mode nor a registered node.
		activity = Robolectric.buildActivity(ApplicationActivity::class.java).setup().get()
		activity.onAccountRequestEvent()
		val started = await { shadowOf(activity).nextStartedActivityForResult }
		assertEquals(SIGN_IN, started.requestCode)
		// Builds the activity class named in the started intent, with that intent, and hands its
		// result back to the activity as RESULT_OK.
		val chooser = Class.forName(started.intent.component!!.className).asSubclass(Activity::class.java)
		val result = shadowOf(Robolectric.buildActivity(chooser, started.intent).create().get()).resultIntent
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
		assertEquals("user@localhost", ViewModelProviders.of(activity).get(GoogleSignInAccountViewModel::class.java).account.value!!.email)
	}

	private companion object {
		/**
		 * 24 × 60 × 60 × 1000 ms, one day.
		 */
		const val DAY = 86400000L
	}
}
