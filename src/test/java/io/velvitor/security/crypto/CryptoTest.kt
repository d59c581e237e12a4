/*
 * Checks the DH, AES and RSA helpers by round trips and by cases that must fail. Two DH key pairs
 * must agree on one secret, a third pair must not, and AES keyed from that secret seals and opens
 * a message and rejects a wrong key or altered data. RSA must open only with the matching private
 * key, and its two-value encrypt must add the same 32-byte suffix to both values.
 */
package io.velvitor.security.crypto

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.math.BigInteger
import javax.crypto.interfaces.DHPrivateKey
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class CryptoTest {

	/**
	 * Any Exception counts as the expected failure, and it is not checked further.
	 */
	private fun fails(block: () -> Unit) = try { block(); false } catch (e: Exception) { true }

	@Test
	fun dhPartiesAgreeOnTheAesKeyOfTheirChat() {
		val alice = DH.getKeyPair()
		val bob = DH.getKeyPair()
		// Each side's keys are rebuilt from raw form: one private key from its x value, and the
		// public keys from their encoded bytes.
		val aliceSecret = DH.getSharedSecret(DH.getPrivateKey((alice.private as DHPrivateKey).x), DH.getPublicKey(bob.public.encoded))
		val bobSecret = DH.getSharedSecret(bob.private, DH.getPublicKey(alice.public.encoded))
		assertArrayEquals(aliceSecret, bobSecret)
		assertEquals(DH.getSha256(aliceSecret), DH.getSha256(bobSecret))
		val eve = DH.getKeyPair()
		assertFalse(DH.getSharedSecret(eve.private, alice.public).contentEquals(aliceSecret))

		val message = "hello, Bob".toByteArray()
		val sealed = AES.encrypt(message, AES.getSharedKey(aliceSecret))
		// The sealed output is 28 bytes longer than the message. The 10-byte "hello, Bob" gives 38
		// bytes.
		assertEquals(12 + 16 + message.size, sealed.size)
		assertArrayEquals(message, AES.decrypt(sealed, AES.getSharedKey(bobSecret)))
		assertTrue(fails { AES.decrypt(sealed, AES.getSharedKey(DH.getSharedSecret(eve.private, bob.public))) })
		// Changing the last byte by one must make decryption throw.
		sealed[sealed.size - 1] = (sealed[sealed.size - 1] + 1).toByte()
		assertTrue(fails { AES.decrypt(sealed, AES.getSharedKey(bobSecret)) })
		// generateSecretKey returns raw bytes, which are wrapped as an AES key here.
		val key = SecretKeySpec(AES.generateSecretKey(), "AES")
		assertArrayEquals(message, AES.decrypt(AES.encrypt(message, key), key))
	}

	@Test
	fun rsaOpensOnlyWithTheMatchingPrivateKey() {
		val pair = RSA.buildKeyPair()
		val sealed = RSA.encrypt(pair.public, "token".toByteArray())
		assertEquals("token", String(RSA.decrypt(pair.private, sealed)))
		assertTrue(fails { RSA.decrypt(RSA.buildKeyPair().private, sealed) })

		val map = RSA.encrypt(pair.public, "tok", "mail@example.org")
		val token = RSA.decrypt(pair.private, android.util.Base64.decode(map["token"], android.util.Base64.NO_WRAP))
		val account = RSA.decrypt(pair.private, android.util.Base64.decode(map["account"], android.util.Base64.NO_WRAP))
		// Each decrypted value is its plain bytes followed by 32 more. "tok" gives 3 + 32 = 35 and
		// the 16-character address gives 16 + 32 = 48.
		assertEquals(listOf(3 + 32, 16 + 32), listOf(token.size, account.size))
		assertEquals("tok", String(token, 0, 3))
		// Both values carry the same 32-byte suffix, and the check below shows it is not all
		// zeros.
		assertArrayEquals(token.copyOfRange(3, 35), account.copyOfRange(16, 48))
		assertTrue(BigInteger(1, token.copyOfRange(3, 35)).signum() != 0)
	}
}
