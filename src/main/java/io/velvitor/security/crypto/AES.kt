/*
 * Encrypts and decrypts byte arrays with AES-GCM, packing the cipher's IV in front of the
 * ciphertext so the output holds everything decryption needs except the key. encrypt writes the IV
 * followed by the ciphertext and tag. decrypt first reads a 12-byte IV and, if that fails for any
 * reason, rereads the same bytes with a 16-byte IV. Keys come from the first 16 bytes of a shared
 * secret or from generateSecretKey's raw 256-bit output.
 */
package io.velvitor.security.crypto

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.util.Arrays

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object AES {

    /**
     * These are the IV lengths the packed format accepts: 12 bytes in the current layout and 16 in
     * the older one.
     */
    private val IV_SIZE = 12
    private val IV_SIZE_OLD = 16
    private var ALGORITHM = "AES/GCM/NoPadding"

    fun getSharedKey(sharedSecret: ByteArray): SecretKeySpec {
        // Uses only bytes 0 to 15, which gives an AES-128 key; a secret shorter than 16 bytes
        // makes the constructor throw.
        return SecretKeySpec(sharedSecret, 0, 16, "AES")
    }

    @Throws(InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class,
            NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    fun encrypt(data: ByteArray, key: Key): ByteArray {

        val cipher = Cipher.getInstance(ALGORITHM)
        // No IV is passed, so the cipher picks a fresh random one, which is read back just below.
        cipher.init(Cipher.ENCRYPT_MODE, key)

        val iv = cipher.iv
        val ivSize = if (iv.size == IV_SIZE) IV_SIZE else if (iv.size == IV_SIZE_OLD) IV_SIZE_OLD else throw InvalidKeyException("Invalid IV size")

        val ciphered = cipher.doFinal(data)
        // GCM appends a 16-byte tag, so for the 4-byte input "test" with a 12-byte IV, doFinal
        // returns 20 bytes and this array is 12 + 16 + 4 = 32 bytes, filled exactly by the two
        // copies.
        val ret = ByteArray(ivSize + 16 + data.size)

        System.arraycopy(iv, 0, ret, 0, ivSize)
        System.arraycopy(ciphered, 0, ret, ivSize, ciphered.size)

        return ret
    }

    @Throws(InvalidKeyException::class, BadPaddingException::class, IllegalBlockSizeException::class,
            InvalidAlgorithmParameterException::class, NoSuchPaddingException::class, NoSuchAlgorithmException::class)
    fun decrypt(data: ByteArray, key: Key): ByteArray {
        try {
            return decryptNew(data, key)
        } catch (ex: Exception) {
            // Fall back to the older layout with a 16-byte IV.
        }

        return decryptOld(data, key)
    }

    private fun decryptNew(data: ByteArray, key: Key): ByteArray {
        val cipher = Cipher.getInstance(ALGORITHM)

        val iv = Arrays.copyOfRange(data, 0, IV_SIZE)
        val ciphered = Arrays.copyOfRange(data, IV_SIZE, data.size)

        // 128 is the tag length in bits and matches the 16-byte tag that encrypt writes; doFinal
        // throws if the tag check fails.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))

        return cipher.doFinal(ciphered)
    }

    private fun decryptOld(data: ByteArray, key: Key): ByteArray {
        val cipher = Cipher.getInstance(ALGORITHM)

        val iv = Arrays.copyOfRange(data, 0, IV_SIZE_OLD)
        val ciphered = Arrays.copyOfRange(data, IV_SIZE_OLD, data.size)

        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))

        return cipher.doFinal(ciphered)
    }

    @Throws(NoSuchAlgorithmException::class)
    fun generateSecretKey(): ByteArray {
        val keyGen = KeyGenerator.getInstance("AES")
        // 256 bits, so the returned encoded key is 32 bytes.
        keyGen.init(256)
        val key = keyGen.generateKey()
        return key.encoded
    }

    fun test() {
        try {

            // Generate AES-compatible Key
            val keyGen = KeyGenerator.getInstance("AES")
            keyGen.init(256)
            val key = keyGen.generateKey()

            // Runs a round trip of "test" through encrypt and decrypt with a fresh key; any
            // failure is only printed.
            val secret = SecretKeySpec(key.encoded, "AES")

            val original = "test".toByteArray()

            val encrypted = encrypt(original, secret)
            val decrypted = decrypt(encrypted, secret)

            println("result = " + String(decrypted))

        } catch (ex: Exception) {
            ex.printStackTrace()
        }

    }
}
