/*
 * Talks to the request server directly through the Firebase database, the way
 * FirebaseTransportService does, to check its answers to registration, server lookup, orders and
 * purchase validation. request() writes the fields under a fresh TYPE:n node, idles the main
 * looper, and takes as the answer the first snapshot that no longer holds NEW_REQUEST; that
 * snapshot carries either a DONE or an ERROR child. One RSA key pair per test instance serves as
 * the node key in every request, so certificates in the answers can be compared with keys.public.
 */
package io.velvitor.transport

import com.android.billingclient.api.PlayStore
import android.os.Looper
import android.util.Base64
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import io.velvitor.server.RequestServer
import io.velvitor.transport.entity.CertificateResponse
import io.velvitor.transport.entity.OrderResponse
import io.velvitor.transport.entity.RegisterNode
import io.velvitor.transport.entity.Request
import io.velvitor.transport.entity.Server
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.security.KeyPairGenerator
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class RequestServerTest {

	private val looper = shadowOf(Looper.getMainLooper())
	/**
	 * The same pair is sent as publicKey when registering, ordering and validating.
	 */
	private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
	private val publicKey = Base64.encodeToString(keys.public.encoded, Base64.NO_WRAP)

	@Before
	fun start() {
		RequestServer.start(RuntimeEnvironment.getApplication())
	}

	// Writes requests/{uid}/{TYPE}:{n}/NEW_REQUEST and waits for DONE or ERROR, as FirebaseTransportService does
	private fun request(type: Request.Type, fields: Map<String, Any?>): DataSnapshot {
		val app = firebaseApp("application")
		val auth = FirebaseAuth.getInstance(app)
		// Signs in only when no user exists yet; auth.uid!! below throws if the sign-in has not
		// completed by then.
		if (auth.uid == null) auth.createUserWithEmailAndPassword("${UUID.randomUUID()}@users.example", "secret")
		// counter lives in the companion object, so node names stay distinct across tests in one
		// run, for example REGISTER_NODE:0 and then REGISTER_NODE:1.
		val node = FirebaseDatabase.getInstance(app).reference.child("requests").child(auth.uid!!).child("${type.name}:${counter++}")
		node.child(Request.Value.NEW_REQUEST.name).setValue(fields)
		var answer: DataSnapshot? = null
		node.addValueEventListener(object : ValueEventListener {
			override fun onDataChange(dataSnapshot: DataSnapshot) {
				// The listener first sees the request that was just written, so it waits until the
				// server has replaced NEW_REQUEST with its answer.
				if (dataSnapshot.hasChild(Request.Value.NEW_REQUEST.name)) return
				answer = dataSnapshot
				// Removing the listener before deleting the node keeps the deletion from being
				// taken as a second answer.
				node.removeEventListener(this)
				node.setValue(null)
			}

			override fun onCancelled(databaseError: DatabaseError) {}
		})
		looper.idle()
		// Throws if the server has not answered by the time the looper is idle.
		return answer!!
	}

	private fun register(account: String, createNew: Boolean) = request(Request.Type.REGISTER_NODE,
		mapOf("googleToken" to account, "walletToken" to null, "publicKey" to publicKey, "createNew" to createNew))

	private fun certificate(encoded: String) = CertificateFactory.getInstance("X.509")
		.generateCertificate(ByteArrayInputStream(Base64.decode(encoded, Base64.NO_WRAP))) as X509Certificate

	@Test
	fun registerNodeSignsTheNodeKeyWithTheRootKeyAndRefusesWrongRegistrations() {
		val account = "${UUID.randomUUID()}@gmail.example"
		// Without createNew an unknown account is refused with the ERROR value NOT_REGISTERED.
		assertEquals("NOT_REGISTERED", register(account, false).child("ERROR").value)
		val node = register(account, true).child("DONE").getValue(RegisterNode::class.java)!!
		val registered = certificate(node.registeredCert!!)
		// verify throws unless the node certificate was signed by the key in the root certificate.
		registered.verify(certificate(node.rootCert!!).publicKey)
		assertEquals(keys.public, registered.publicKey)
		assertEquals("OK", node.state)
		assertNull(node.subCert)
		// A second registration of the same account with createNew is refused.
		assertEquals("ALREADY_REGISTERED", register(account, true).child("ERROR").value)
	}

	@Test
	fun getServerNamesTheVpnServerOfThisMachine() {
		val answer = request(Request.Type.GET_SERVER, mapOf("region" to "DE", "targetRegion" to "FREE", "clientId" to "uid"))
		assertEquals(Server("127.0.0.1", 8443), answer.child("DONE").getValue(Server::class.java))
	}

	@Test
	fun aPlayOrderGetsItsSubscriptionCertificateOnlyOnceGooglePlayHoldsThePurchase() {
		register("${UUID.randomUUID()}@gmail.example", true)
		// The order is built from the same public key; the empty walletAddress goes with the
		// GOOGLE_PLAY type.
		val order = request(Request.Type.CREATE_ORDER, mapOf("type" to "GOOGLE_PLAY", "publicKey" to publicKey,
			"productId" to "vnn_1_month", "amount" to 2990000L, "currencyCode" to "EUR", "localizedName" to "Month", "walletAddress" to ""))
			.child("DONE").getValue(OrderResponse::class.java)!!
		assertEquals(OrderResponse.Status.NEW, order.status)
		val validation = mapOf("key" to publicKey, "orderId" to order.orderId, "token" to "play-token")
		// Before the purchase is recorded the same validation is refused as NOT_PAID, and the map
		// is reused unchanged afterwards.
		assertEquals("NOT_PAID", request(Request.Type.PURCHASE_VALIDATION, validation).child("ERROR").value)
		PlayStore.recordPurchase("vnn_1_month", "play-token")
		val answer = request(Request.Type.PURCHASE_VALIDATION, validation).child("DONE").getValue(CertificateResponse::class.java)!!
		val subscription = certificate(answer.certificate!!)
		// The subscription certificate names the product in its subject and certifies the node
		// key.
		assertEquals("CN=x:vnn_1_month", subscription.subjectX500Principal.name)
		assertEquals(keys.public, subscription.publicKey)
		assertEquals("GOOGLE_PLAY", answer.type)
	}

	companion object {
		/**
		 * Shared by every instance, so a new test never reuses a request node name from an earlier
		 * one.
		 */
		private var counter = 0
	}
}
