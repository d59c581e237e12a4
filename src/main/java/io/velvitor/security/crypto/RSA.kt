/*
 * Encrypts with RSA and PKCS#1 padding, splitting long input into blocks. The map-returning
 * encrypt appends one random 32-byte salt to both the token and the mail and encrypts each with
 * the byte-array encrypt. It stores the results Base64-encoded without line breaks under "token"
 * and "account". decrypt reverses a single block with the private key.
 */
package io.velvitor.security.crypto

import android.util.Base64

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.util.Arrays
import java.util.HashMap

import javax.crypto.Cipher

object RSA {

    const val ALG = "RSA/None/PKCS1Padding"

    fun getSalt(): ByteArray {
        val ss = SecureRandom()
        val salt = ByteArray(32) // 256 bits
        ss.nextBytes(salt)
        return salt
    }

    @Throws(Exception::class)
    fun encrypt(publicKey: PublicKey, token: String, mail: String): Map<String, String> {
        val salt = getSalt()
        val tokenBytes = token.toByteArray()
        val mailBytes = mail.toByteArray()

        // The same salt goes after both values, so each plaintext is its value's bytes followed by
        // the 32 salt bytes.
        val saltedToken = ByteBuffer.allocate(tokenBytes.size + salt.size).put(tokenBytes).put(salt).array()
        val saltedMail = ByteBuffer.allocate(mailBytes.size + salt.size).put(mailBytes).put(salt).array()

        val map = HashMap<String, String>()
        map["token"] = Base64.encodeToString(RSA.encrypt(publicKey, saltedToken), Base64.NO_WRAP)
        map["account"] = Base64.encodeToString(RSA.encrypt(publicKey, saltedMail), Base64.NO_WRAP)

        return map
    }

    @Throws(NoSuchAlgorithmException::class)
    fun buildKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance("RSA")
        keyGen.initialize(2048)
        return keyGen.genKeyPair()
    }

    @Throws(Exception::class)
    fun encrypt(publicKey: PublicKey, message: ByteArray): ByteArray {

        val cipher = Cipher.getInstance(RSA.ALG)
        cipher.init(Cipher.ENCRYPT_MODE, publicKey)

        // This is the plaintext chunk size the cipher reports; each chunk is encrypted on its own.
        val blockSize = cipher.blockSize
        val stream = ByteArrayOutputStream();

        // If blockSize were 245, a 300-byte message would be split into chunks 0-245 and 245-300,
        // giving two 256-byte outputs for a 2048-bit key, 512 bytes in all; an empty message
        // yields no chunks and an empty array.
        for (i in 0..(message.size - 1) step blockSize) {
            stream.write(cipher.doFinal(Arrays.copyOfRange(message, i, if (message.size >= i + blockSize) i + blockSize else message.size)))
        }

        return stream.toByteArray();
    }

    @Throws(Exception::class)
    fun decrypt(key: PrivateKey, message: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(RSA.ALG)
        cipher.init(Cipher.DECRYPT_MODE, key)
        // A single doFinal runs over the whole input, so this takes one block of ciphertext, such
        // as one key-size chunk from encrypt.
        return cipher.doFinal(message);
    }
}
