/*
 * Checks the wallet through IntroActivity and VelviTorApplication: creating a wallet that survives
 * a restart, restoring it from its words and refusing bad ones, coins seen only while
 * CoinServiceImpl is running, and value formatting with coin URI parsing. intro() opens the
 * activity in a mode, optionally types words and presses Continue; a finishing activity means the
 * input was accepted. Wallets are compared by first external address, account ids, serialized
 * public keys and master key rather than by identity, since reading back or restoring gives a new
 * object.
 */
package io.velvitor.wallet

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.uri.CoinURI
import com.mfcoin.core.uri.CoinURIParseException
import com.mfcoin.core.wallet.AbstractAddress
import com.mfcoin.core.wallet.Wallet
import com.mfcoin.core.wallet.WalletPocketHD
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.wallet.service.CoinService
import io.velvitor.wallet.service.CoinServiceImpl
import io.velvitor.wallet.ui.IntroActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.bitcoinj.params.MainNetParams
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WalletTest {

	private val application = RuntimeEnvironment.getApplication() as VelviTorApplication
	private val mfc = MfcoinMain.get()

	/** Opens IntroActivity in [mode], types [words] if given and presses Continue. */
	private fun intro(mode: String, words: String? = null): IntroActivity {
		// The "mode" extra is "create" or "restore".
		val activity = Robolectric.buildActivity(IntroActivity::class.java, Intent().putExtra("mode", mode)).setup().get()
		words?.let { activity.findViewById<EditText>(R.id.intro_mnemonic).setText(it) }
		activity.findViewById<Button>(R.id.intro_continue).performClick()
		return activity
	}

	/**
	 * The cast fails if the first account is not a WalletPocketHD.
	 */
	private fun firstAddress(wallet: Wallet) = (wallet.allAccounts[0] as WalletPocketHD).firstExternalAddress.toString()

	@Test
	fun createsAWalletThatIsSavedAndReadBackAtTheNextStart() {
		// No wallet exists before the intro has run.
		assertNull(application.wallet)
		val activity = intro("create")
		assertTrue(activity.isFinishing)
		val wallet = application.wallet!!
		// The words shown in the field are the mnemonic joined by single spaces.
		assertEquals(activity.findViewById<EditText>(R.id.intro_mnemonic).text.toString(), wallet.mnemonicCode.joinToString(" "))
		assertEquals(12, wallet.mnemonicCode.size)
		assertTrue(firstAddress(wallet).startsWith("M"))

		// Running onCreate again reads the saved wallet: a different object with the same address
		// and private master key.
		application.onCreate()
		val readBack = application.wallet!!
		assertNotSame(wallet, readBack)
		assertEquals(firstAddress(wallet), firstAddress(readBack))
		assertEquals(wallet.masterKey.serializePrivB58(MainNetParams.get()), readBack.masterKey.serializePrivB58(MainNetParams.get()))
	}

	@Test
	fun restoresTheSameAccountsFromTheWordsAndRefusesWrongWords() {
		intro("create")
		val created = application.wallet!!

		// For each bad input the activity stays open, the matching toast is shown and the very
		// same wallet object remains; twelve words that are each valid must still be refused.
		for ((words, message) in listOf(" \n " to R.string.mnemonic_empty,
				"abandon ".repeat(12) to R.string.mnemonic_invalid, "hello wallet" to R.string.mnemonic_invalid)) {
			assertFalse(intro("restore", words).isFinishing)
			assertEquals(application.getString(message), ShadowToast.getTextOfLatestToast())
			assertSame(created, application.wallet)
		}

		// typed with capitals and line breaks, as a phone keyboard may
		assertTrue(intro("restore", " " + created.mnemonicCode.joinToString("\n").uppercase() + " ").isFinishing)
		// Accepted input replaces the wallet with a new object that has the same accounts.
		val restored = application.wallet!!
		assertNotSame(created, restored)
		assertEquals(created.allAccounts.map { it.id }, restored.allAccounts.map { it.id })
		assertEquals(created.allAccounts.map { it.publicKeySerialized }, restored.allAccounts.map { it.publicKeySerialized })
		assertEquals(firstAddress(created), firstAddress(restored))
	}

	@Test
	fun theCoinServiceConnectsTheAccountsThatThenSeeWhatTheirAddressesReceived() {
		// A freshly generated wallet, so no earlier test's coins are on its addresses.
		application.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		val account = application.allAccounts[0] as WalletPocketHD
		val first = account.receiveAddress
		assertEquals(first, account.firstExternalAddress)
		// Funding alone does not change the balance; the account sees it only after the service
		// connects.
		CoinNetwork.get().fund(first, Value.valueOf(mfc, 1_500_000))
		assertEquals("0.00 MFC", account.balance.toFriendlyString())

		val service = Robolectric.buildService(CoinServiceImpl::class.java,
				Intent(CoinService.ACTION_CONNECT_ALL_COIN)).create().startCommand(0, 1)
		assertEquals("1.50 MFC", account.balance.toFriendlyString())
		assertNotEquals(first, account.receiveAddress)
		assertTrue(account.isAddressMine(first))
		assertTrue(account.isAddressMine(account.receiveAddress))
		assertFalse(account.isAddressMine(AbstractAddress(mfc, ByteArray(20))))

		// Destroying the service brings the shown balance back to zero.
		service.destroy()
		assertEquals("0.00 MFC", account.balance.toFriendlyString())
	}

	@Test
	fun formatsValuesAndParsesCoinUris() {
		// The values imply 1,000,000 units per coin: 1,500,000 gives 1.5 and 1 gives 0.000001.
		assertEquals("1.5", Value.valueOf(mfc, 1_500_000).toPlainString())
		assertEquals("0.000001", Value.valueOf(mfc, 1).toPlainString())
		// The friendly form keeps at least two decimals, so 120,000,000 gives 120.00, but shows
		// six when needed, as 123,456 gives 0.123456.
		assertEquals("120.00 MFC", Value.valueOf(mfc, 120_000_000).toFriendlyString())
		assertEquals("0.123456 MFC", Value.valueOf(mfc, 123_456).toFriendlyString())
		assertEquals("-2.00 MFC", Value.valueOf(mfc, -2_000_000).toFriendlyString())

		// Address bytes 0 to 19, so the address is fixed and readable back.
		val address = AbstractAddress(mfc, ByteArray(20) { it.toByte() })
		val built = CoinURI.convertToCoinURI(address, Value.valueOf(mfc, 2_500_000), "VelviTor order", null)
		// The label is percent-encoded, with the space as %20.
		assertEquals("mfcoin:$address?amount=2.5&label=VelviTor%20order", built)
		val parsed = CoinURI(built)
		assertSame(mfc, parsed.typeRequired)
		assertEquals(address, parsed.address)
		assertEquals(2_500_000L, parsed.amount.value)
		// the form PayManager asks a wallet app to pay
		assertEquals(1L, CoinURI("MFCOIN:$address?amount=0.000001&label=").amount.value)
		// A URI without an amount gives a null amount.
		assertNull(CoinURI("mfcoin:$address").amount)

		// Each string must throw CoinURIParseException, and fail names the one that did not: no
		// scheme, another coin, a short address, seven decimals, a negative or non-numeric amount,
		// a req- parameter and a bad percent escape.
		for (malformed in listOf(address.toString(), "bitcoin:$address", "mfcoin:M123", "mfcoin:$address?amount=1.0000001",
				"mfcoin:$address?amount=-1", "mfcoin:$address?amount=one", "mfcoin:$address?req-expires=1", "mfcoin:$address?label=%zz")) {
			try {
				CoinURI(malformed)
				fail(malformed)
			} catch (e: CoinURIParseException) {
			}
		}
	}
}
