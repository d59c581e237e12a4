/*
 * Puts the same RSA.getSalt bytes in front of both the account and the token, encrypts each with
 * RSA.encrypt under the given key, and returns both ciphertexts keyed by PurchaseField.
 */
package io.velvitor.security

import io.velvitor.security.crypto.RSA
import java.security.PublicKey
import java.util.HashMap

object CryptoProvider {
    enum class PurchaseField {
        Account, Token
    }

    fun encryptPurchaseData(publicKey:PublicKey, account: ByteArray, token: ByteArray): Map<PurchaseField, ByteArray> {
        val salt = RSA.getSalt()

        // account
        val rawAcc = salt.copyOf(salt.size + account.size)
        System.arraycopy(account, 0, rawAcc, salt.size, account.size)

        // token
        var rawTok = salt.copyOf(salt.size + token.size)
        System.arraycopy(token, 0, rawTok, salt.size, token.size)

        val map = HashMap<PurchaseField, ByteArray>()
        map[PurchaseField.Account] = RSA.encrypt(publicKey, rawAcc)
        map[PurchaseField.Token] = RSA.encrypt(publicKey, rawTok)

        return map
    }

}
