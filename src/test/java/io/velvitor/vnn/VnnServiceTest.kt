package io.velvitor.vnn

import android.app.Activity
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import io.velvitor.security.PKITools
import io.velvitor.security.service.PKIService
import io.velvitor.server.RequestServer
import io.velvitor.server.VpnServer
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClientConfiguration
import io.velvitor.vnn.client.VnnClientError
import io.velvitor.vnn.client.VnnClientEvents
import io.velvitor.vnn.client.VnnClientState
import io.velvitor.vnn.client.VnnClientState.CONNECTED
import io.velvitor.vnn.client.VnnClientState.CONNECTING
import io.velvitor.vnn.client.VnnClientState.DISCONNECTED
import io.velvitor.vnn.service.NetworkStateService
import io.velvitor.vnn.service.VnnService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.net.ServerSocket
import java.security.KeyPairGenerator
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class VnnServiceTest {
	private val context = RuntimeEnvironment.getApplication()
	/**
	 * One service instance keeps the connection between intents.
	 */
	private val vnn = Robolectric.setupService(VnnService::class.java)
	private val states = ArrayList<VnnClientState>()
	private val errors = ArrayList<Pair<VnnClientError, Int>>()
	/**
	 * Events are appended in order, so tests compare whole sequences, not just the last state.
	 */
	private val client = VnnClient(LocalBroadcastManager.getInstance(context)).apply {
		setVnnEvents(object : VnnClientEvents {
			override fun onStateChange(state: VnnClientState) {
				states.add(state)
			}

			override fun onError(error: VnnClientError, code: Int, message: String) {
				errors.add(error to code)
			}
		})
	}

	@Before
	fun start() {
		VpnServer.start()
		// A null prepare result means VpnService.prepare asks for no user consent.
		ShadowVpnService.setPrepareResult(null)
		PKITools.init(context.filesDir.absolutePath)
		// No subscription certificate, so the connection rests on the node certificate alone.
		PKITools.removeSubscriptionCert()
		VnnClient.vnnMode.value = VnnClient.Companion.VNNMode.VNN_APP // as the mode dialog sets it before starting
	}

	/** Runs the services the app starts and delivers their replies until [done]. */
	private fun runUntil(done: () -> Boolean) {
		val end = System.currentTimeMillis() + 20000
		// done is checked before each step, so no service runs once the wanted state has arrived.
		while (!done()) {
			check(System.currentTimeMillis() < end) { "no answer: $states $errors" }
			val intent = shadowOf(context).nextStartedService
			when (intent?.component?.className) {
				null -> Thread.sleep(20)
				PKIService::class.java.name -> Robolectric.buildIntentService(PKIService::class.java, intent).create().handleIntent()
				VnnService::class.java.name -> vnn.onStartCommand(intent, 0, 0)
				else -> Robolectric.buildService(NetworkStateService::class.java, intent).create().startCommand(0, 0)
			}
			// Idling after each intent delivers the local broadcasts that carry state changes.
			shadowOf(Looper.getMainLooper()).idle()
		}
	}

	/** The node's certificate: issued by the request server's root, or by a key of the same name that isn't the root's. */
	private fun register(byRoot: Boolean) {
		val now = System.currentTimeMillis()
		// Either certificate is valid for one day from now.
		PKITools.setRegisteredCert(if (byRoot) RequestServer.certificate(PKITools.getPublicKey(), "CN=node", now, now + 86400000L) else {
			val other = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
			// The issuer name matches the root's, but a fresh 2048-bit key signs it, so only the
			// signature tells the two apart.
			JcaX509CertificateConverter().getCertificate(JcaX509v3CertificateBuilder(X500Name("CN=VelviTor Root"), BigInteger.ONE,
					Date(now), Date(now + 86400000L), X500Name("CN=node"), PKITools.getPublicKey())
					.build(JcaContentSignerBuilder("SHA256withRSA").build(other.private)))
		})
	}

	private fun connect(port: Int) =
			client.initStart(VnnClientConfiguration("127.0.0.1", port, "FREE"), Robolectric.buildActivity(Activity::class.java).get())

	@Test
	fun aNodeCertifiedByTheRequestServerConnectsToTheVpnServerUntilItDisconnects() {
		register(true)
		connect(8443)
		runUntil { CONNECTED in states }
		// The exact sequence: no error state and no repeated states.
		assertEquals(listOf(CONNECTING, CONNECTED), states)
		assertEquals(VpnServer.VERSION, VnnClient.serverVersion.value)

		client.disconnect(context)
		runUntil { DISCONNECTED in states }
		assertEquals(listOf(CONNECTING, CONNECTED, DISCONNECTED), states)
		// The server version is cleared once the client disconnects.
		assertNull(VnnClient.serverVersion.value)
		assertEquals(listOf<Any>(), errors)
	}

	@Test
	fun theVpnServerRefusesOtherCertificatesAndAnUnreachableServerIsReported() {
		register(false)
		connect(8443)
		runUntil { DISCONNECTED in states }
		assertEquals(listOf(CONNECTING, DISCONNECTED), states)
		// A certificate from the wrong key is refused, giving GENERIC_ERROR with code 4103 and no
		// CONNECTED state.
		assertEquals(listOf(VnnClientError.GENERIC_ERROR to 4103), errors)

		register(true)
		// Only the states are cleared; errors keeps the first entry, so the next one is errors[1].
		states.clear()
		// A port that was free and has been closed again, so nothing accepts the connection.
		connect(ServerSocket(0).use { it.localPort })
		runUntil { DISCONNECTED in states }
		assertEquals(listOf(CONNECTING, DISCONNECTED), states)
		assertEquals(VnnClientError.SERVER_UNREACHABLE to 4102, errors[1])
	}
}
