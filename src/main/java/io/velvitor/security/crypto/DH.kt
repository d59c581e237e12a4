/*
 * Runs a Diffie-Hellman key exchange over one fixed group through the provider named "BC", which
 * must be registered or each call throws NoSuchProviderException. getKeyPair makes a local pair
 * from the shared dhSpec. getPublicKey rebuilds a peer's key from its X.509 encoding, and
 * getSharedSecret combines the local private key with that peer key into raw secret bytes.
 * getPrivateKey rebuilds a private key from a known exponent in the same group, and getSha256
 * turns bytes into a hex digest string.
 */
package io.velvitor.security.crypto

import java.math.BigInteger
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

import javax.crypto.KeyAgreement
import javax.crypto.spec.DHParameterSpec
import javax.crypto.spec.DHPrivateKeySpec

object DH {

    /**
     * Prime number used to generate the DH key pair.
     */
    private val prime = "28934413033520066219261415379912180622024249768252558487268197554625359623941047483342170537502613429716654580559314300614774039715434892543965876798484662860112809065575213787122559058953717400379944658685887016180746609778272809507303792907236390021708216635964693657045833369762132697469169156394429420679638771076140915033197598531435033641946295768012707264213262797046315523227951215825047358966741940116718651927444357661863098532050994553616070413424840404680636869085723667057685863599436880466259383296161946771834487375866867594702711316044026860676058254099049647408036664288799138128595504424029596062889"
    /**
     * Both values are decimal strings parsed by BigInteger; both sides of an exchange must use the
     * same pair for their secrets to match.
     */
    private val generator = "5705161577722173201715802935534633282311901923133788118356143568547140254705358265060643677529901063499813643212234439982430482070765433539416993155643698770261520595185974492441050175081385060532260286576918051424552640610360207686687770161095711719616746031837270491723571730606998674258457978853916790605877587689507873481355798944215563132566093560288802942231249378267405294088521867192578541519355252238616902816273268561007293763228847273481393012174766967714454975896559902645095200160578538443921996512466069067063853123305487599100236508555979819946173176065958270306446838288759355165899794694446110710178"
    private val privateKeyBits = 2047 // = prime_bits - 1 = 2048 - 1

    private val ALGORITHM = "DH"
    private val PROVIDER = "BC"
    /**
     * This is built once, when the object is first used, and is shared by key generation and key
     * agreement, so every pair made here lies in the same group.
     */
    private val dhSpec: DHParameterSpec = DHParameterSpec(BigInteger(prime), BigInteger(generator), privateKeyBits)

    @Throws(NoSuchAlgorithmException::class, InvalidAlgorithmParameterException::class, NoSuchProviderException::class)
    fun getKeyPair(): KeyPair {
        val keyGen = KeyPairGenerator.getInstance(ALGORITHM, PROVIDER)
        keyGen.initialize(dhSpec)
        return keyGen.generateKeyPair()
    }

    @Throws(InvalidKeySpecException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun getPrivateKey(x: BigInteger): PrivateKey {
        // Uses the same prime and generator as dhSpec, so the rebuilt key works with keys from
        // getKeyPair; x is the private exponent.
        val privateKeySpec = DHPrivateKeySpec(x, BigInteger(prime), BigInteger(generator))
        return KeyFactory.getInstance(ALGORITHM, PROVIDER).generatePrivate(privateKeySpec)
    }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class, NoSuchProviderException::class)
    fun getPublicKey(publicKeyEncoded: ByteArray): PublicKey {

        // Expects the X.509 SubjectPublicKeyInfo bytes that a public key's getEncoded returns;
        // other layouts throw InvalidKeySpecException.
        val x509KeySpec = X509EncodedKeySpec(publicKeyEncoded)
        return KeyFactory.getInstance(ALGORITHM, PROVIDER).generatePublic(x509KeySpec)
    }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class,
            InvalidAlgorithmParameterException::class)
    fun getSharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray {
        val keyAgreement = KeyAgreement.getInstance(ALGORITHM, PROVIDER)
        keyAgreement.init(privateKey, dhSpec)
        // true marks this as the last phase, since a two-party exchange needs only the peer's key;
        // generateSecret then returns raw bytes, whose first 16 bytes AES.getSharedKey can turn
        // into a key.
        keyAgreement.doPhase(publicKey, true)
        return keyAgreement.generateSecret()
    }

    fun getSha256(data: ByteArray): String {
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            digest.update(data)
            // Signum 1 keeps the value positive. toString(16) drops leading zeros, so a digest
            // that starts with byte 0x0f gives text that starts with "f" and is shorter than 64
            // characters.
            return BigInteger(1, digest.digest()).toString(16)
        } catch (ex: Exception) {
            // Rethrows any failure as an unchecked exception that keeps only the message text.
            throw RuntimeException(ex.message)
        }
    }
}
