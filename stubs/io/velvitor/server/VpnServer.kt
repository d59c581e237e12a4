// Stand-in for the VPN server (a node the request server commands, not rebuilt here): a TLS listener on 127.0.0.1 at
// the port of the system property velvitor.vpn.port (8443, as GET_SERVER answers), with a certificate the request
// server issues with its root. It accepts only clients whose certificate that root signed, sends its library version
// in one line and keeps the connection open until the client closes it. It forwards no packets.
package io.velvitor.server

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.util.Collections
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

object VpnServer {

	const val VERSION = "1.0.0"
	private val PASSWORD = "server".toCharArray()
	private var server: SSLServerSocket? = null
	private val clients = Collections.synchronizedSet(HashSet<Socket>())

	@Synchronized
	fun start() {
		if (server != null) return
		val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
		val now = System.currentTimeMillis()
		val keys = KeyStore.getInstance("PKCS12").apply {
			load(null)
			setKeyEntry("server", pair.private, PASSWORD, arrayOf(RequestServer.certificate(pair.public, "CN=vpn", now, now + 365 * 86400000L), RequestServer.rootCert))
		}
		val roots = KeyStore.getInstance("PKCS12").apply {
			load(null)
			setCertificateEntry("root", RequestServer.rootCert)
		}
		val context = SSLContext.getInstance("TLS")
		context.init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD) }.keyManagers,
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(roots) }.trustManagers, null)
		val port = System.getProperty("velvitor.vpn.port", "8443").toInt()
		val socket = context.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
		socket.needClientAuth = true
		server = socket
		thread(isDaemon = true, name = "vpn-server") {
			while (true) {
				val client = try {
					socket.accept()
				} catch (e: IOException) {
					break
				}
				thread(isDaemon = true) { serve(client as SSLSocket) }
			}
		}
	}

	private fun serve(client: SSLSocket) = client.use {
		clients.add(client)
		try {
			client.startHandshake()
			client.outputStream.apply { write("$VERSION\n".toByteArray()) }.flush()
			while (client.inputStream.read() >= 0) {
			}
		} catch (e: IOException) {
		}
		clients.remove(client)
	}

	@Synchronized
	fun stop() {
		server?.close()
		server = null
		synchronized(clients) { clients.forEach { it.close() } }
	}
}
