// Stand-in for ordit.odtunnel.Tunnel, the native VPN tunnel library (not served here). connect() opens a TLS
// connection to the host and port set by setSslConnection, presenting the client certificate (DER) and its key
// (PKCS#8), checking the server against the CA given (any server when none is given), and reads the server's
// library version line. It reports CONNECTING, then HandshakeCompletedEvent and CONNECTED, or an ErrorEvent (4102:
// the server can't be reached; 4103: the TLS session failed, e.g. the server refused the certificate) and
// DISCONNECTED; disconnect() and close() end the connection and report DISCONNECTED. It asks for no adapter and
// forwards no packet. The work runs on the tunnel's own thread; events are delivered on the main thread.
package ordit.odtunnel

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyFactory
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLException
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class Tunnel(name: String) {

	enum class STATUS { CONNECTING, CONNECTED, DISCONNECTING, DISCONNECTED, RECONNECTING }

	open class Event
	class HandshakeCompletedEvent : Event()
	class StatusChangedEvent(val status: STATUS) : Event()
	class AdapterRequiredEvent : Event()
	class ErrorEvent(private val code: Int, private val message: String, val isFinal: Boolean) : Event() {
		fun code() = code
		fun message() = message
	}

	class Peer(val libraryVersion: String)
	class SessionInfo(val peer: Peer)

	fun interface EventHandler {
		fun onEvent(tunnel: Tunnel, event: Event)
	}

	fun interface ProtectFdHandler {
		fun protect(fd: Int)
	}

	companion object {
		private const val TIMEOUT = 10000
		private val PASSWORD = "tunnel".toCharArray()

		@JvmStatic
		fun versionString() = "1.0.0"
	}

	private val main = Handler(Looper.getMainLooper())
	private val worker = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }
	private var eventHandler: EventHandler? = null
	@Volatile
	private var status = STATUS.DISCONNECTED
	@Volatile
	private var peerVersion = ""
	private var socket: Socket? = null
	private var host = ""
	private var port = 0
	private var certificates = listOf<ByteArray>()
	private var key = byteArrayOf()
	private var ca = byteArrayOf()

	/** [chain]: further certificates (DER) presented after the client's own. */
	fun setSslConnection(host: String, port: Int, cert: ByteArray, key: ByteArray, ca: ByteArray, chain: Array<ByteArray>) {
		this.host = host
		this.port = port
		this.certificates = listOf(cert) + chain
		this.key = key
		this.ca = ca
	}

	fun setEventHandler(handler: EventHandler) {
		eventHandler = handler
	}

	// The connection is a socket of the JVM: it has no descriptor to protect
	fun setProtectFdHandler(handler: ProtectFdHandler) {}

	fun setAdapter(fd: Int) {}

	fun clearAdapter() {}

	fun status() = status

	fun sessionInfo() = SessionInfo(Peer(peerVersion))

	fun connect() = worker.execute { open(STATUS.CONNECTING) }

	fun reconnect() = worker.execute { open(STATUS.RECONNECTING) }

	fun disconnect() = worker.execute {
		end()
		report(STATUS.DISCONNECTED)
	}

	fun close() {
		disconnect()
		worker.shutdown()
	}

	private fun open(first: STATUS) {
		end()
		report(first)
		val raw = Socket()
		socket = raw
		try {
			raw.connect(InetSocketAddress(host, port), TIMEOUT)
		} catch (e: IOException) {
			fail(4102, "server unreachable: ${e.message}")
			return
		}
		try {
			val ssl = context().socketFactory.createSocket(raw, host, port, true) as SSLSocket
			socket = ssl
			ssl.soTimeout = TIMEOUT
			ssl.startHandshake()
			peerVersion = ssl.inputStream.bufferedReader().readLine() ?: throw SSLException("closed by the server")
			ssl.soTimeout = 0
			post(HandshakeCompletedEvent())
			report(STATUS.CONNECTED)
		} catch (e: Exception) {
			fail(4103, "TLS session failed: ${e.message}")
		}
	}

	private fun context(): SSLContext {
		val factory = CertificateFactory.getInstance("X.509")
		val keys = KeyStore.getInstance("PKCS12").apply {
			load(null)
			setKeyEntry("client", KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(key)), PASSWORD,
					certificates.map { factory.generateCertificate(it.inputStream()) }.toTypedArray())
		}
		val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers
		val trustManagers = if (ca.isEmpty()) arrayOf(object : X509TrustManager {
			override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
			override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
			override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
		}) else TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
			init(KeyStore.getInstance("PKCS12").apply {
				load(null)
				setCertificateEntry("ca", factory.generateCertificate(ca.inputStream()))
			})
		}.trustManagers
		return SSLContext.getInstance("TLS").apply { init(keyManagers, trustManagers, null) }
	}

	private fun fail(code: Int, message: String) {
		end()
		post(ErrorEvent(code, message, true))
		report(STATUS.DISCONNECTED)
	}

	private fun end() {
		try {
			socket?.close()
		} catch (e: IOException) {
		}
		socket = null
		peerVersion = ""
	}

	private fun report(status: STATUS) {
		if (this.status == status) return
		this.status = status
		post(StatusChangedEvent(status))
	}

	private fun post(event: Event) {
		main.post { eventHandler?.onEvent(this, event) }
	}
}
