/*
 * Drives FirebaseTransportService against the request server started in setup, checking its
 * replies, its timeout, the request nodes it leaves in the "application" database and its SKU
 * cache. Every reply arrives through callback(), so a success and an error can be told apart by
 * value in one assertion. read() idles the main looper so the single-value event is delivered
 * before values()[0] is taken. Tests that rewrite "products" take a snapshot first and write it
 * back in a finally block, so later tests see the catalogue unchanged.
 */
package io.velvitor.transport

import android.os.Looper
import android.util.Base64
import com.mfcoin.core.wallet.Wallet
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.awaitReply
import io.velvitor.runServices
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.server.RequestServer
import io.velvitor.transport.FirebaseTransportService.ProductType
import io.velvitor.transport.entity.Product
import io.velvitor.transport.entity.RegisterNode
import io.velvitor.transport.entity.Server
import io.velvitor.until
import io.velvitor.wallet.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.time.Duration
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class FirebaseTransportServiceTest {

	private val context = RuntimeEnvironment.getApplication()
	/**
	 * The main looper's shadow delivers the database and auth callbacks, and idleFor also moves
	 * the clock on for the timeout test.
	 */
	private val looper = shadowOf(Looper.getMainLooper())

	/**
	 * The order matters: the request server and FirebaseHelper come up before runServices, so the
	 * services that init starts are there to be run.
	 */
	@Before
	fun start() {
		// the stand-ins, then the sign-in ApplicationActivity makes once registered
		RequestServer.start(context)
		FirebaseHelper.init(context)
		runServices()
	}

	/** Hands the answer, or "error: <message>". */
	private fun <T> callback(reply: (Any?) -> Unit) = object : TransportService.DataCallbackAsync<T> {
		override fun onDataReceived(result: T) = reply(result)
		override fun onError(message: String) = reply("error: $message")
	}

	private fun database() = FirebaseHelper.getDatabase(context, "application")

	/**
	 * values()[0] only exists once looper.idle() has delivered the event; if nothing arrives the
	 * index throws.
	 */
	private fun read(path: String) = RxFirebaseDatabase.getInstance(database().child(path)).onSingleValueEvent().test()
		.also { looper.idle() }.values()[0]

	@Test
	fun requestsAreAnsweredByTheServerAndItsErrorsReachOnError() {
		// An error from PKIService is also passed on as a string, so it would surface later as a
		// certificate key mismatch.
		val key = awaitReply<String> { reply ->
			PKIService.getPublicKey(context, object : PublicKeyReceiver.Callback {
				override fun onSuccess(publicKey: String) = reply(publicKey)
				override fun onError(error: String) = reply(error)
			})
		}
		val account = "${UUID.randomUUID()}@gmail.example"
		val register = { createNew: Boolean ->
			awaitReply<Any?> { FirebaseTransportService.registerNode(context, account, null, key, createNew, callback(it)) }
		}
		// An unknown account with createNew false is refused before anything is registered.
		assertEquals("error: NOT_REGISTERED", register(false))
		val node = register(true) as RegisterNode
		// The registered certificate comes back Base64 encoded without line wraps, and its public
		// key must be exactly the key that was sent.
		val registered = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(Base64.decode(node.registeredCert, Base64.NO_WRAP)))
		assertEquals(key, Base64.encodeToString(registered.publicKey.encoded, Base64.NO_WRAP))
		assertEquals(Server("127.0.0.1", 8443), awaitReply<Any?> { FirebaseTransportService.requestServer(context, "DE", "FREE", "uid", callback(it)) })
		// Once the answer is delivered, the request node under the app uid is gone.
		assertFalse(read("requests/${FirebaseHelper.appUidObservable.value}").exists())
	}

	@Test
	fun aRequestLeftUnansweredFailsAfter15Seconds() {
		var reply: Any? = null
		// With answering off the request stays unanswered, and the finally block turns it back on
		// so later tests get replies.
		RequestServer.answering = false
		try {
			FirebaseTransportService.requestServer(context, "DE", "FREE", "uid", callback { reply = it })
			runServices()
			// At 14,999 ms there is still no reply; the single extra millisecond reaches 15,000 ms
			// and the timeout error.
			looper.idleFor(Duration.ofMillis(14_999))
			assertNull(reply)
			looper.idleFor(Duration.ofMillis(1))
		} finally {
			RequestServer.answering = true
		}
		assertEquals("error: " + context.getString(R.string.timeout_message), reply)
		// The timeout path removes the request node too.
		assertFalse(read("requests/${FirebaseHelper.appUidObservable.value}").exists())
	}

	@Test
	fun skusAreReadOnceThenFromTheCacheWhileTheProductsVersionIsUnchanged() {
		@Suppress("UNCHECKED_CAST")
		val skus = {
			(awaitReply<Any?> { FirebaseTransportService.requestSkus(context, ProductType.STORE, callback(it)) } as List<Product>)
				.map { it.productId to it.price }.toSet()
		}
		// The whole "products" subtree is kept so the finally block can restore it.
		val products = read("products").value
		val store = database().child("products/store/google")
		// This is the catalogue the first read is expected to return.
		val first = setOf("vnn_1_month" to 2990000L, "vnn_12_months" to 24990000L)
		try {
			assertEquals(first, skus())
			// The store list changes but products/version does not, so the next call must still
			// give the cached first set.
			store.setValue(listOf(mapOf("productId" to "vnn_week", "price" to 990000L)))
			assertEquals(first, skus())
			// Only a new version makes requestSkus read the store list again, which then yields
			// the single vnn_week product.
			database().child("products/version").setValue(2)
			assertEquals(setOf("vnn_week" to 990000L), skus())
		} finally {
			database().child("products").setValue(products)
		}
	}

	@Test
	fun skusOfTheRequestedTypeAloneReachTheCallback() {
		@Suppress("UNCHECKED_CAST")
		val skus = { type: ProductType -> awaitReply<Any?> { FirebaseTransportService.requestSkus(context, type, callback(it)) } as List<Product> }
		val products = read("products").value
		try {
			// Coin products are added and the version is raised so the read is not answered from
			// the cache; the STORE request must still list only the two store SKUs.
			database().child("products/coin").setValue(mapOf("mfcoin" to listOf(mapOf("productId" to "vnn_1_month_mfc", "price" to 50000000L))))
			database().child("products/version").setValue(3)
			assertEquals(setOf("vnn_1_month", "vnn_12_months"), skus(ProductType.STORE).map { it.productId }.toSet())
		} finally {
			database().child("products").setValue(products)
		}
	}

	@Test
	fun theLoginsRunAgainAfterASecondInit() {
		(context as VelviTorApplication).replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		// Subscribing replays the current value, so signedIn counts what was already emitted and
		// later checks skip it.
		val account = FirebaseHelper.accUidObservable.test()
		val signedIn = account.valueCount()
		FirebaseHelper.init(context)
		// Waits for a non-empty account uid emitted after the second init.
		until(300) { account.values().drop(signedIn).firstOrNull { it.isNotEmpty() } }
		until(300) { FirebaseHelper.appUidObservable.value?.takeIf { it.isNotEmpty() } }
		val application = FirebaseHelper.appUidObservable.test()
		// logins marks the emissions so far, so only a sign-in after the third init counts.
		val logins = account.valueCount()
		FirebaseHelper.init(context)
		FirebaseHelper.runLoginAppWorker()
		FirebaseHelper.runLoginAccWorker()
		// Both the application uid and the account uid must be emitted again after the third init
		// and the two login workers.
		until(300) { true.takeIf { application.valueCount() > 1 && account.valueCount() > logins } }
	}
}
