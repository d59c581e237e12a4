// Stand-in for the app's request server (it commands the VPN nodes, so it is not rebuilt here): it watches
// requests/{uid}/{TYPE}:{n}/NEW_REQUEST in the database and answers each request in one write with {DONE: ...} or
// {ERROR: "CODE"}, computed from the request; nodes, orders and subscriptions stay in memory. It also serves the
// product catalogue (products.json beside it). It pays for nothing itself: a Play order is paid only when the
// billing stand-in holds the purchase token, a coin order only when the coin network holds its payment, a crypto
// cover order only when a test's own call (payCover) reports it paid, as the processor behind its payment page would.
package io.velvitor.server

import android.content.Context
import com.android.billingclient.api.PlayStore
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.google.gson.Gson
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.wallet.AbstractAddress
import io.velvitor.R
import io.velvitor.transport.entity.CertificateResponse
import io.velvitor.transport.entity.CryptoCoverData
import io.velvitor.transport.entity.OrderResponse
import io.velvitor.transport.entity.RegisterNode
import io.velvitor.transport.entity.Server
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import java.util.UUID

object RequestServer {

	/** The VPN server GET_SERVER names: system properties velvitor.vpn.address and velvitor.vpn.port, this machine by default. */
	private val vpnServer get() = Server(System.getProperty("velvitor.vpn.address", "127.0.0.1"),
			System.getProperty("velvitor.vpn.port", "8443").toInt())

	private const val DAY = 24 * 60 * 60 * 1000L
	private const val ROOT = "CN=VelviTor Root"
	private val random = SecureRandom()
	private val rootKey by lazy { KeyPairGenerator.getInstance("RSA").apply { initialize(2048, random) }.generateKeyPair() }
	internal val rootCert by lazy { certificate(rootKey.public, ROOT, now(), now() + 20 * 365 * DAY) }
	private val products by lazy {
		Gson().fromJson(RequestServer::class.java.getResourceAsStream("products.json")!!.reader(), Map::class.java)
	}

	private val accounts = HashMap<String, String>() // node public key -> account (Google account or wallet key)
	private val registered = HashSet<String>()
	private val wallets = HashMap<String, String>() // wallet key added to an account -> that account
	private val orders = HashMap<String, Order>()
	private val subscriptions = HashMap<String, Subscription>() // account -> its subscription
	private val used = HashMap<String, String>() // Play purchase token or "free:<account>" -> the order that used it
	/** The connection results the nodes reported (CONNECTION_RESULT). */
	val connectionResults = ArrayList<Any?>()
	private var started = false
	/** False while the server is down (only a test's own call sets it): requests then wait unanswered. */
	@Volatile
	var answering = true

	private class Order(val account: String, val productId: String, val response: OrderResponse) {
		var paidUntil: Long? = null // a cover order's paid period ends then
	}
	// a cover's subscription: its period runs from periodFrom, the last period paid is the order periodOrder
	private class Subscription(val sku: String, val orderId: String, val from: Long, val until: Long,
			val periodFrom: Long = from, val periodOrder: String? = null)
	private class Refused(val code: String) : Exception(code)

	/** Reports the crypto cover order [orderId] paid for a period that ends at [periodEnd] (only a test's own call). */
	fun payCover(orderId: String, periodEnd: Long = now() + 30 * DAY) {
		orders[orderId]?.takeIf { it.response.type == OrderResponse.Type.COVER }?.paidUntil = periodEnd
	}

	/** Starts answering in the database the app's resources name (R.string.database); a second call does nothing. */
	@Synchronized
	fun start(context: Context) {
		if (started) return
		started = true
		val options = FirebaseOptions.Builder()
				.setApplicationId(context.getString(R.string.application_id))
				.setApiKey(context.getString(R.string.api_key))
				.setDatabaseUrl(context.getString(R.string.database))
				.build()
		val database = FirebaseDatabase.getInstance(FirebaseApp.initializeApp(context, options, "server")).reference
		database.child("products").setValue(products)
		database.child("requests").addValueEventListener(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				if (!answering) return
				for (request in snapshot.children.flatMap { it.children }) {
					if (request.hasChild("NEW_REQUEST")) request.ref.runTransaction(Answer(request.key!!.substringBefore(":")))
				}
			}

			override fun onCancelled(error: DatabaseError) {}
		})
	}

	// Reads the request as it stands at the time of the write, so that each one is answered once
	private class Answer(private val type: String) : Transaction.Handler {
		override fun doTransaction(data: MutableData): Transaction.Result {
			val request = data.child("NEW_REQUEST").value as? Map<*, *> ?: return Transaction.abort()
			data.value = if (type == "CONNECTION_RESULT") {
				connectionResults.add(request)
				null
			} else try {
				mapOf("DONE" to answer(type, request))
			} catch (e: Refused) {
				mapOf("ERROR" to e.code)
			}
			return Transaction.success(data)
		}

		override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}
	}

	private fun answer(type: String, request: Map<*, *>): Any = when (type) {
		"REGISTER_NODE" -> registerNode(request)
		"CREATE_ORDER" -> createOrder(request)
		"ORDER_PAYMENT" -> order(request).response.run {
			if (status != OrderResponse.Status.NEW && status != OrderResponse.Status.PROCESS) refuse("INVALID_REQUEST")
			status = OrderResponse.Status.PROCESS
			"OK"
		}
		"CANCEL_ORDER" -> order(request).response.run {
			if (status == OrderResponse.Status.PAYED) refuse("INVALID_REQUEST")
			status = OrderResponse.Status.CANCEL
			"OK"
		}
		"PURCHASE_VALIDATION" -> validatePurchase(request)
		"GET_CRYPTO_COVER_DATA" -> cryptoCover(accounts[request.text("key")]?.let(::active)?.takeIf { it.sku.startsWith("cover") })
		"GET_SERVER" -> vpnServer
		"CANCEL_SUBSCRIPTION" -> {
			subscriptions.remove(account(request.text("key")))
			"OK"
		}
		"PUBLIC_KEY_NOTIFY" -> {
			publicKey(request.text("publicKey"))
			"OK"
		}
		else -> refuse("INVALID_REQUEST")
	}

	private fun registerNode(request: Map<*, *>): RegisterNode {
		val encodedKey = request.text("publicKey")
		val key = publicKey(encodedKey)
		val wallet = request.text("walletToken")
		var account = request.text("googleToken") ?: wallet?.let { wallets[it] ?: it } ?: refuse("NO_ACCOUNTS_PROVIDED")
		val createNew = request["createNew"] == true
		if (createNew && account in registered) refuse("ALREADY_REGISTERED")
		// a new wallet key sent from a registered node joins the node's account
		if (!createNew && account !in registered) account = accounts[encodedKey]?.takeIf { account == wallet }
				?.also { wallets[wallet!!] = it } ?: refuse("NOT_REGISTERED")
		registered.add(account)
		accounts[encodedKey!!] = account
		return RegisterNode().apply {
			state = "OK"
			rootCert = encode(RequestServer.rootCert)
			registeredCert = encode(certificate(key, "CN=node", now(), now() + 20 * 365 * DAY))
			subCert = active(account)?.let { encode(subscriptionCert(key, it)) }
		}
	}

	// A cover is its subscription: it earns nothing here (no market)
	private fun cryptoCover(cover: Subscription?) = CryptoCoverData().apply {
		enabled = cover != null
		if (cover != null) {
			orderId = cover.orderId
			currency = "MFC"
			coverStartDate = cover.from
			coverExpiredDate = cover.until
			periodStartDate = cover.periodFrom
			periodExpiredDate = cover.until
			periodCost = price(cover.sku)
			profit = 0L
			expectedProfit = 0L
		}
	}

	private fun createOrder(request: Map<*, *>): OrderResponse {
		val account = account(request.text("publicKey"))
		val type = OrderResponse.Type.values().firstOrNull { it.name == request.text("type") } ?: refuse("INVALID_REQUEST")
		val productId = request.text("productId") ?: refuse("INVALID_REQUEST")
		// the next period of the account's paid cover (productId names the cover by its order)
		val cover = if (type != OrderResponse.Type.COVER_PERIOD) null else active(account)
				?.takeIf { it.orderId == productId && orders[productId]?.response?.type == OrderResponse.Type.COVER } ?: refuse("COVER_NOT_FOUND")
		if (cover != null && cover.periodFrom > now()) refuse("PERIOD_ALREADY_PAYED")
		if (type == OrderResponse.Type.FREE && (!productId.contains("free") || price(productId) == null)) refuse("INVALID_REQUEST")
		if (type != OrderResponse.Type.COVER && cover == null && active(account) != null) refuse("SUBSCRIPTION_ALREADY_ACTIVATED")
		val open = orders.values.firstOrNull {
			it.account == account && it.productId == productId && it.response.type == type &&
					(it.response.status == OrderResponse.Status.NEW || it.response.status == OrderResponse.Status.PROCESS)
		}
		if (open != null) {
			if (paid(open, open.response.walletAddress)) open.response.status = OrderResponse.Status.PAYED
			return open.response
		}
		val coins = type == OrderResponse.Type.MFC || cover != null
		val response = OrderResponse().apply {
			orderId = UUID.randomUUID().toString()
			this.type = type
			status = OrderResponse.Status.NEW
			title = request.text("localizedName")
			currency = request.text("currencyCode")
			amount = if (coins) price(cover?.sku ?: productId) ?: refuse("INVALID_REQUEST") else (request["amount"] as? Number)?.toLong()
			coinAmount = if (coins) amount else if (type == OrderResponse.Type.COVER) price(productId) else null
			walletAddress = if (coins) coinAddress() else request.text("walletAddress")
			billing = now()
			expired = now() + DAY
		}
		orders[response.orderId!!] = Order(account, productId, response)
		return response
	}

	private fun validatePurchase(request: Map<*, *>): CertificateResponse {
		val order = order(request)
		val token = request.text("token")
		val response = order.response
		if (response.status == OrderResponse.Status.CANCEL) refuse("INVALID_REQUEST")
		val current = subscriptions[order.account]
		val cover = if (response.type != OrderResponse.Type.COVER_PERIOD) null
				else current?.takeIf { it.orderId == order.productId } ?: refuse("COVER_NOT_FOUND")
		if (current != null && current.orderId == response.orderId && current.until < now()) refuse("EXPIRED")
		if (cover == null && current != null && current.orderId != response.orderId && current.until >= now()) refuse("SUBSCRIPTION_ALREADY_ACTIVATED")
		val use = when (response.type) {
			OrderResponse.Type.GOOGLE_PLAY -> token
			OrderResponse.Type.FREE -> "free:" + order.account
			else -> null
		}
		if (use != null && used[use].let { it != null && it != response.orderId }) refuse("SUBSCRIPTION_ALREADY_USED")
		if (!paid(order, token)) refuse("NOT_PAID")
		// a next period's order moves its cover on by one period, once
		val subscription = cover?.let { if (it.periodOrder == response.orderId) it else Subscription(it.sku, it.orderId, it.from, it.until + 30 * DAY, it.until, response.orderId) }
				?: current?.takeIf { it.orderId == response.orderId }
				?: Subscription(order.productId, response.orderId!!, now(), order.paidUntil ?: (now() + 30 * DAY))
		subscriptions[order.account] = subscription
		if (use != null) used[use] = response.orderId!!
		response.status = OrderResponse.Status.PAYED
		val coverData = if (response.type == OrderResponse.Type.COVER || cover != null) cryptoCover(subscription) else null
		return CertificateResponse(encode(subscriptionCert(publicKey(request.text("key")), subscription)), response.type!!.name, coverData)
	}

	private fun paid(order: Order, token: String?): Boolean = when (order.response.type) {
		OrderResponse.Type.FREE -> true
		OrderResponse.Type.GOOGLE_PLAY -> token != null && PlayStore.isPurchased(order.productId, token)
		OrderResponse.Type.COVER -> order.paidUntil != null
		OrderResponse.Type.MFC, OrderResponse.Type.COVER_PERIOD -> CoinNetwork.get().getTransactions(AbstractAddress(MfcoinMain.get(), order.response.walletAddress!!))
				.sumOf { it.value.value } >= order.response.coinAmount!!
		else -> false
	}

	private fun order(request: Map<*, *>): Order {
		val account = account(request.text("key"))
		return orders[request.text("orderId")]?.takeIf { it.account == account } ?: refuse("INVALID_REQUEST")
	}

	private fun account(key: String?) = accounts[key] ?: refuse("NOT_REGISTERED")

	private fun active(account: String) = subscriptions[account]?.takeIf { it.until >= now() }

	private fun price(productId: String) = products.values.asSequence()
			.mapNotNull { ((it as? Map<*, *>)?.get("google") as? List<*>) }.flatten()
			.map { it as Map<*, *> }.firstOrNull { it["productId"] == productId }
			?.let { (it["price"] as Number).toLong() }

	private fun publicKey(encoded: String?): PublicKey = try {
		KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(encoded)))
	} catch (e: Exception) {
		refuse("INVALID_REQUEST")
	}

	private fun subscriptionCert(key: PublicKey, subscription: Subscription) =
			certificate(key, "CN=x:" + subscription.sku, subscription.from, subscription.until)

	internal fun certificate(key: PublicKey, subject: String, from: Long, until: Long): X509Certificate {
		val builder = JcaX509v3CertificateBuilder(X500Name(ROOT), BigInteger(64, random), Date(from), Date(until), X500Name(subject), key)
		return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(rootKey.private)))
	}

	private fun coinAddress() = AbstractAddress(MfcoinMain.get(), ByteArray(20).also { random.nextBytes(it) }).toString()

	private fun encode(certificate: X509Certificate) = Base64.getEncoder().encodeToString(certificate.encoded)

	private fun Map<*, *>.text(name: String) = (this[name] as? String)?.takeIf { it.isNotEmpty() }

	private fun refuse(code: String): Nothing = throw Refused(code)

	private fun now() = System.currentTimeMillis()
}
