/*
 * Robolectric tests that drive ApplicationActivity's wallet screens against a new wallet whose
 * first account holds 2,000,000 units on CoinNetwork, shown as "2.00 MFC" (1,000,000 units per
 * MFC, as the assertions show). Each test opens the activity with openWallet, then moves through
 * screens with menu, send and clicks. Each of these steps ends in idle, which drains the main
 * looper, runs each service the app started through CoinServiceImpl, and drains the looper again,
 * so screens and balances are settled before the assertions. screen() reports which child fragment
 * fills the wallet area, so tests check navigation by its type. The service intents seen are kept
 * in serviceRuns, so a test can check what the app asked for.
 */
package io.velvitor.wallet.ui

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.uri.CoinURI
import com.mfcoin.core.wallet.AbstractAddress
import com.mfcoin.core.wallet.Wallet
import com.mfcoin.core.wallet.WalletAccount
import io.velvitor.ApplicationActivity
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.wallet.Constants
import io.velvitor.wallet.service.CoinService
import io.velvitor.wallet.service.CoinServiceImpl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
class WalletScreensTest {

	/**
	 * The cast needs Robolectric to create VelviTorApplication as the app; it is what gives
	 * replaceWallet and allAccounts.
	 */
	private val application = RuntimeEnvironment.getApplication() as VelviTorApplication
	private val mfc = MfcoinMain.get()
	/**
	 * Built from 20 random bytes, so it is not the account's own address; it receives the
	 * payments, and the first test reads its transactions back.
	 */
	private val elsewhere = AbstractAddress(mfc, Random.nextBytes(20))
	private lateinit var account: WalletAccount<*, *>
	private lateinit var controller: ActivityController<ApplicationActivity>
	/**
	 * Every intent that idle found started, in order; refreshReconnectsTheAccount checks the last
	 * one.
	 */
	private val serviceRuns = mutableListOf<Intent>()

	@Before
	fun fundedWallet() {
		// A new mnemonic gives each test its own wallet, and its first account is the one funded
		// and checked.
		application.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		account = application.allAccounts[0]
		CoinNetwork.get().fund(account.receiveAddress, Value.valueOf(mfc, 2_000_000))
	}

	@After
	fun close() = controller.close()

	/** Starts the app with [intent], or taps its Wallet item when none, and runs the coin service it starts. */
	private fun openWallet(intent: Intent? = null) {
		// setup() takes the activity to resumed and visible; with a null intent, Robolectric gives
		// it a default one.
		controller = Robolectric.buildActivity(ApplicationActivity::class.java, intent).setup()
		// Only without an intent: a coin URI intent is expected to open the send screen by itself.
		if (intent == null) controller.get().findViewById<View>(R.id.menu_item_wallet).performClick()
		idle()
	}

	private fun idle() {
		shadowOf(Looper.getMainLooper()).idle()
		while (true) {
			// nextStartedService is polled again after each run, so services that a service starts
			// are also run; the loop ends when it returns null.
			val started = shadowOf(application).nextStartedService?.also { serviceRuns.add(it) } ?: break
			// The service runs on this thread, created and started with flags 0 and start id 1.
			Robolectric.buildService(CoinServiceImpl::class.java, started).create().startCommand(0, 1)
		}
		// Drains again so results that the service posted reach the screens.
		shadowOf(Looper.getMainLooper()).idle()
	}

	private fun menu(id: Int) {
		shadowOf(controller.get()).clickMenuItem(id)
		idle()
	}

	/**
	 * The cast throws if R.id.content holds another fragment, so a test fails here when the wallet
	 * is not shown; the result is null when wallet_content is empty.
	 */
	private fun screen() = (controller.get().supportFragmentManager.findFragmentById(R.id.content) as WalletFragment)
			.childFragmentManager.findFragmentById(R.id.wallet_content)

	private fun text(id: Int) = controller.get().findViewById<TextView>(id).text.toString()

	/**
	 * Null when the field has no error set.
	 */
	private fun error(id: Int) = controller.get().findViewById<EditText>(id).error?.toString()

	private fun send(address: String, amount: String) {
		controller.get().findViewById<EditText>(R.id.send_address).setText(address)
		controller.get().findViewById<EditText>(R.id.send_amount).setText(amount)
		controller.get().findViewById<Button>(R.id.send_button).performClick()
		idle()
	}

	@Test
	fun sendsPartOfTheFundsAndRecordsTheTransaction() {
		openWallet()
		assertTrue(screen() is AccountFragment)
		assertEquals("2.00 MFC", text(R.id.account_balance))

		menu(R.id.action_send)
		send(elsewhere.toString(), "0.5")
		assertTrue(screen() is MakeTransactionFragment)
		// 0.5 sent plus the 0.01 fee gives a total of 0.51.
		assertTrue(text(R.id.make_tx_summary).endsWith("Fee: 0.01 MFC\nTotal: 0.51 MFC"))
		controller.get().findViewById<Button>(R.id.make_tx_confirm).performClick()
		idle()

		assertTrue(screen() is AccountFragment)
		assertEquals(application.getString(R.string.payment_send), ShadowToast.getTextOfLatestToast())
		assertEquals("1.49 MFC", text(R.id.account_balance))
		// The account's last transaction is the payment: 500,000 units sent plus 10,000 units of
		// fee.
		assertEquals(-510_000L, (account.transactions.last() as CoinNetwork.Transaction).value.value)
		val shown = controller.get().findViewById<ListView>(R.id.account_transactions).adapter
		// Two rows: the funding done before the test, then the payment at index 1.
		assertEquals(2, shown.count)
		assertTrue((shown.getItem(1) as String).startsWith("-0.51 MFC"))
		// The recipient gets only the amount; the fee does not reach it.
		assertEquals(500_000L, CoinNetwork.get().getTransactions(elsewhere).single().value.value)
	}

	@Test
	fun refusesAnInvalidAddressAndAnAmountAboveTheBalance() {
		openWallet()
		menu(R.id.action_send)
		send("M123", "0.5")
		assertEquals(application.getString(R.string.send_invalid_address), error(R.id.send_address))
		// "0.0000001" is a tenth of a unit, finer than the smallest amount, so it counts as
		// invalid just like zero and text.
		for (amount in listOf("0", "abc", "0.0000001")) {
			send(elsewhere.toString(), amount)
			// The amount is the assertion message, so a failure names the input that failed.
			assertEquals(amount, application.getString(R.string.send_invalid_amount), error(R.id.send_amount))
		}
		// the fee counts: 1.995 + 0.01 is above 2
		for (amount in listOf("2.5", "1.995")) {
			send(elsewhere.toString(), amount)
			// The message is expected to name the fee, formatted as "0.01 MFC".
			assertEquals(amount, application.getString(R.string.send_insufficient, "0.01 MFC"), error(R.id.send_amount))
		}
		assertTrue(screen() is SendFragment)
		// The balance is unchanged, so no refused send reached the network.
		assertEquals(2_000_000L, account.balance.value)
		// Back returns to the account
		controller.get().onBackPressed()
		idle()
		assertTrue(screen() is AccountFragment)
	}

	@Test
	fun theReceiveScreensUriParsesBackToTheAccountsAddress() {
		openWallet()
		menu(R.id.action_receive)
		assertEquals(account.receiveAddress.toString(), text(R.id.request_address))
		// No button is pressed: the URI text is expected to follow the amount field as it changes.
		controller.get().findViewById<EditText>(R.id.request_amount).setText("1.25")
		val uri = CoinURI(text(R.id.request_uri))
		assertEquals(account.receiveAddress, uri.address)
		assertTrue(account.isAddressMine(uri.address))
		// 1.25 MFC is 1,250,000 units.
		assertEquals(1_250_000L, uri.amount.value)
	}

	@Test
	fun refreshReconnectsTheAccount() {
		openWallet()
		account.setConnection(null)
		// Read without idle, so the balance is expected to drop to zero as soon as the connection
		// is removed.
		assertEquals("0.00 MFC", text(R.id.account_balance))
		CoinNetwork.get().fund(account.receiveAddress, Value.valueOf(mfc, 1_000_000))

		menu(R.id.action_refresh_wallet)
		// 2,000,000 + 1,000,000 units: the extra funds only show once the refresh has run through
		// the service.
		assertEquals("3.00 MFC", text(R.id.account_balance))
		val refresh = serviceRuns.last()
		assertEquals(CoinService.ACTION_RESET_ACCOUNT, refresh.action)
		assertEquals(account.id, refresh.getStringExtra("account_id"))
	}

	@Test
	fun aCoinUriHandedToTheAppOpensTheSendScreenFilledIn() {
		// as PayManager.startCoinPay and a chat's mfcoin: link ask for it
		val intent = Intent(Intent.ACTION_VIEW, Uri.parse("mfcoin:$elsewhere?amount=0.3&label="))
		// Checks that the manifest sends such a VIEW intent to ApplicationActivity, which
		// openWallet then builds directly with it.
		assertEquals(ApplicationActivity::class.java.name, application.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
		openWallet(intent)
		assertTrue(screen() is SendFragment)
		assertEquals(elsewhere.toString(), text(R.id.send_address))
		assertEquals("0.3", text(R.id.send_amount))
	}

	@Test
	fun showsTheAccountDetailsOnceTheScreenIsRecreated() {
		openWallet()
		// controller.get() returns the rebuilt activity from here on, so the menu call reaches the
		// new screen.
		controller.recreate()
		idle()
		menu(R.id.action_account_details)
		assertEquals(account.publicKeySerialized, text(R.id.account_public_key))
	}

	@Test
	fun showsTheAccountsPublicKeyAndTheRecoveryWords() {
		openWallet()
		menu(R.id.action_account_details)
		assertEquals(account.publicKeySerialized, text(R.id.account_public_key))

		menu(R.id.action_settings)
		controller.get().findViewById<Button>(R.id.settings_show_words).performClick()
		// The recovery words appear in the latest dialog's message view.
		val words = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
		// Expected as the mnemonic words, joined by single spaces.
		assertEquals(application.wallet!!.mnemonicCode.joinToString(" "), words)
	}
}
