/*
 * Runs PKIService against certificates that this test signs with its own RSA root key. cert()
 * builds X.509 certificates for any subject and lifetime, and the helpers turn PKIService
 * callbacks into return values through awaitReply. The tests cover the stored key pair, registered
 * and root certificates, the subscription certificate, and input that is not a certificate.
 * getCertAndKey returns a stored subscription certificate while it is valid and falls back to the
 * registered one otherwise.
 */
package io.velvitor.security

import android.util.Base64
import io.velvitor.awaitReply
import io.velvitor.security.crypto.RSA
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.CertAndKeyReceiver
import io.velvitor.security.service.receiver.OperationCompleteReceiver
import io.velvitor.security.service.receiver.PrivateKeyReceiver
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.security.service.receiver.SubCertReceiver
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PKIServiceTest {
	private val context = RuntimeEnvironment.getApplication()
	/**
	 * JUnit builds a new instance for each test method, so every test gets a new 2048-bit root
	 * pair.
	 */
	private val root = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.genKeyPair()
	private val rootCert = cert("root", root.public, 1)

	/**
	 * The issuer is always CN=root and the serial is the current time in ms. Validity runs from
	 * two days back to days ahead, so days = -1 yields a certificate that expired a day ago.
	 */
	private fun cert(subject: String, key: PublicKey, days: Long): X509Certificate {
		val now = System.currentTimeMillis()
		val builder = JcaX509v3CertificateBuilder(X500Name("CN=root"), BigInteger.valueOf(now), Date(now - 86400000L * 2),
				Date(now + 86400000L * days), X500Name("CN=$subject"), key)
		return JcaX509CertificateConverter().getCertificate(builder.build(JcaContentSignerBuilder("SHA256withRSA").build(root.private)))
	}

	/**
	 * NO_WRAP gives single-line Base64, the form the PKIService setters are handed here.
	 */
	private fun X509Certificate.base64() = Base64.encodeToString(encoded, Base64.NO_WRAP)

	/**
	 * Maps success to "ok" and passes error text through, so a test can assert either way on one
	 * String.
	 */
	private fun done(reply: (String) -> Unit) = object : OperationCompleteReceiver.Callback {
		override fun onSuccess() = reply("ok")
		override fun onError(error: String) = reply(error)
	}

	private fun certAndKey() = awaitReply<Pair<ByteArray, ByteArray>> { reply ->
		PKIService.getCertAndKey(context, object : CertAndKeyReceiver.Callback {
			override fun onSuccess(key: ByteArray, cert: ByteArray) = reply(key to cert)
			override fun onError(error: String) = throw AssertionError(error)
		})
	}

	private fun subCert() = awaitReply<X509Certificate?> { reply ->
		PKIService.getSubCert(context, object : SubCertReceiver.Callback {
			override fun onSuccess(subsCert: X509Certificate?) = reply(subsCert)
			override fun onError(error: String) = throw AssertionError(error)
		})
	}

	@Test
	fun keysAndRegisteredAndRootCertificates() {
		// The public key arrives as Base64 of an X.509 encoded key, and the private key below as
		// PKCS#8.
		val publicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(awaitReply<String> { reply ->
			PKIService.getPublicKey(context, object : PublicKeyReceiver.Callback {
				override fun onSuccess(publicKey: String) = reply(publicKey)
				override fun onError(error: String) = throw AssertionError(error)
			})
		}, Base64.NO_WRAP)))
		val privateKey: PrivateKey = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(Base64.decode(awaitReply<String> { reply ->
			PKIService.getPrivateKey(context, object : PrivateKeyReceiver.Callback {
				override fun onSuccess(privateKey: String) = reply(privateKey)
				override fun onError(error: String) = throw AssertionError(error)
			})
		}, Base64.NO_WRAP)))
		// An RSA round trip proves the two fetched keys belong to one pair.
		assertEquals("pair", String(RSA.decrypt(privateKey, RSA.encrypt(publicKey, "pair".toByteArray()))))

		val registered = cert("peer", publicKey, 365)
		assertEquals("ok", awaitReply<String> { PKIService.setRegisteredCert(context, registered.base64(), done(it)) })
		// getCertAndKey replies with the private key first and the certificate second.
		assertArrayEquals(registered.encoded, certAndKey().second)
		assertArrayEquals(privateKey.encoded, certAndKey().first)

		assertEquals("ok", awaitReply<String> { PKIService.setRootCert(context, rootCert.base64(), done(it)) })
		assertEquals(rootCert, PKITools.getRootCert())
	}

	@Test
	fun subscriptionCertificateIsUsedOnlyUntilItExpires() {
		// Removes any subscription certificate left by an earlier test, so the test starts from
		// none.
		assertEquals("ok", awaitReply<String> { PKIService.removeSubscriptionCert(context, done(it)) })
		assertNull(subCert())
		// The certificate and key as they are before any subscription, used below as the fallback.
		val self = certAndKey()

		val subscription = cert("subscriber", PKITools.getPublicKey(), 30)
		// The subscription certificate is sent together with the root certificate in one array.
		assertEquals("ok", awaitReply<String> { PKIService.setSubscriptionCert(context, arrayOf(subscription.base64(), rootCert.base64()), done(it)) })
		assertEquals(subscription, subCert())
		assertArrayEquals(subscription.encoded, certAndKey().second)
		// While the subscription is valid, its certificate replaces the registered one but the key
		// stays the same.
		assertArrayEquals(self.first, certAndKey().first)

		val expired = cert("subscriber", PKITools.getPublicKey(), -1)
		assertEquals("ok", awaitReply<String> { PKIService.setSubscriptionCert(context, arrayOf(expired.base64()), done(it)) })
		// An expired certificate is still stored and returned by getSubCert, yet getCertAndKey
		// falls back to the previous certificate.
		assertEquals(expired, subCert())
		assertArrayEquals(self.second, certAndKey().second)

		assertEquals("ok", awaitReply<String> { PKIService.removeSubscriptionCert(context, done(it)) })
		assertNull(subCert())
		assertArrayEquals(self.second, certAndKey().second)
		// A Base64 payload that is not a certificate must reach onError instead of "ok".
		val error = awaitReply<String> { PKIService.setSubscriptionCert(context, arrayOf("bm90IGEgY2VydA=="), done(it)) }
		assertNotEquals("ok", error)
	}

	@Test
	fun certificatesThatCannotBeReadReachOnError() {
		// An empty root certificate string is refused as well.
		assertNotEquals("ok", awaitReply<String> { PKIService.setRootCert(context, "", done(it)) })
		assertNotEquals("ok", awaitReply<String> { PKIService.setRegisteredCert(context, "bm90IGEgY2VydA==", done(it)) })
	}
}
