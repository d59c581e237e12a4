/*
 * Keeps a Java KeyStore, stored as a file in the given files directory, that holds a generated RSA
 * self entry, an optional root certificate and an optional subscription chain. init must run
 * first: it loads or creates the store, adds the self entry when absent and caches the root
 * certificate. Each mutator writes the whole store back through save. getCertAndKey prefers an
 * unexpired subscription entry and otherwise falls back to the self entry; both share one private
 * key.
 */
package io.velvitor.security

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder

private const val keyStorePath = "/keystore"
private const val privateKeyPassword = "qwerty"
private const val rootCertAlias = "root"
private const val selfAlias = "self"
private const val subsAlias = "subs"

object PKITools {

    private lateinit var filesDir: String

    /**
     * Assigned in init; other methods read it directly, so calling them before init throws.
     */
    private lateinit var keyStore: KeyStore
    /**
     * One password protects both the store file and every private key entry in it.
     */
    private val passwordProtection = KeyStore.PasswordProtection(privateKeyPassword.toCharArray())

    val certFactory: CertificateFactory = CertificateFactory.getInstance("X.509")
    private var rootCert: X509Certificate? = null

    private var selfEntry: KeyStore.PrivateKeyEntry? = null

    private var isInitialized:AtomicBoolean = AtomicBoolean(false)
    fun init(filesDir:String) {
        // getAndSet lets only the first call run the body, even if that call later fails inside
        // the try; later calls return at once.
        if (isInitialized.getAndSet(true)) return
        this.filesDir = filesDir
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
            val path = filesDir + keyStorePath
            val file = File(path)
            // The file is read with the same password that save writes it with; with no file the
            // store starts empty.
            if(file.exists()) {
                val input = BufferedInputStream(FileInputStream(file))
                keyStore.load(input, privateKeyPassword.toCharArray())
            } else {
                // init empty
                keyStore.load(null, null)
            }

            // generate self signed client public-private keypair
            if(!keyStore.containsAlias(selfAlias)) {
                val keyGen = KeyPairGenerator.getInstance("RSA")
                keyGen.initialize(2048, SecureRandom())
                val pair = keyGen.generateKeyPair()

                // generate fake self-signed certificate
                val issuer: X500Name = X500Name("CN=peer")
                val serial: BigInteger = BigInteger.ONE
                val notBefore = Date(System.currentTimeMillis())
                // 20*365*24*60*60 is 630,720,000 and fits in Int; multiplying by 1000L widens to
                // Long, giving 630,720,000,000 ms, with no leap days counted.
                val notAfter = Date(System.currentTimeMillis() + 20*365*24*60*60*1000L) //20 years from now

                val subject: X500Name = X500Name("CN=peer")
                val publicKey: PublicKey = pair.public

                val certBuilder: JcaX509v3CertificateBuilder = JcaX509v3CertificateBuilder(issuer, serial, notBefore, notAfter, subject, publicKey)
                val contentSigner = JcaContentSignerBuilder("SHA256withRSA").build(pair.private)
                val holder = certBuilder.build(contentSigner)
                val cert: X509Certificate  = JcaX509CertificateConverter().getCertificate(holder)

                // The private key is stored with a one-element chain holding its own certificate,
                // which getPublicKey later reads.
                val entry:KeyStore.PrivateKeyEntry = KeyStore.PrivateKeyEntry(pair.private, arrayOf<Certificate>(cert))
                keyStore.setEntry(selfAlias, entry, passwordProtection)
                save()
            }

            // root cert
            rootCert = keyStore.getCertificate(rootCertAlias) as X509Certificate?

            // get self private/public key and certificate
            selfEntry = keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry

        } catch (e:Exception) {
            // Failures are only printed and init returns normally, leaving rootCert and selfEntry
            // with whatever was set before the failure.
            e.printStackTrace()
        }
    }

    fun getRootCert():X509Certificate? = rootCert

    /**
     * Updates both the cached field and the entry under the root alias, then persists.
     */
    fun setRootCert(rootCert: X509Certificate) {
        PKITools.rootCert = rootCert
        keyStore.setCertificateEntry(rootCertAlias, PKITools.rootCert)
        save()
    }

    /**
     * Reads the first certificate of the self entry, so it follows whatever setRegisteredCert last
     * stored.
     */
    fun getPublicKey():PublicKey = keyStore.getCertificate(selfAlias).publicKey

    /**
     * Returns the subscription entry, or null when no entry exists under that alias.
     */
    fun getPrivateKeyEntry():KeyStore.PrivateKeyEntry? {
        return keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry?
    }

    // TODO: add check certificate is subscriber certificate
    fun setSubscriptionCert(certChain:Array<Certificate>) {
        // The subscription entry reuses the self private key, paired with the supplied chain.
        val selfEntry:KeyStore.PrivateKeyEntry = keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry
        val entry = KeyStore.PrivateKeyEntry(selfEntry.privateKey, certChain)
        keyStore.setEntry(subsAlias, entry, passwordProtection)
        save()
    }

    fun removeSubscriptionCert() {
        keyStore.deleteEntry(subsAlias)
        save()
    }

    /**
     * Example: a subscription cert whose notAfter is one hour ahead is returned; once now reaches
     * notAfter, or with no subscription alias, the self entry is returned.
     */
    fun getCertAndKey(): KeyStore.PrivateKeyEntry {
        // validate subscriber certificate
        if(keyStore.containsAlias(subsAlias)) {
            val sub = keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry
            val validUntil = (sub.certificate as X509Certificate).notAfter

            if(System.currentTimeMillis() < validUntil.time) {
                return sub
            }
        }

        // or substitute with self signed
        return keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry
    }

    /**
     * Returns the first certificate of the subscription chain without checking its validity
     * period.
     */
    fun getSubCert(): X509Certificate? {
        if(keyStore.containsAlias(subsAlias)) {
            val sub = keyStore.getEntry(subsAlias, passwordProtection) as KeyStore.PrivateKeyEntry
            return sub.certificate as X509Certificate
        }
        return null
    }

    private fun save() {
        val path = filesDir + keyStorePath

        // Overwrites the file with the full store contents on each call.
        val output = FileOutputStream(path)
        keyStore.store(output, privateKeyPassword.toCharArray())
    }


    /**
     * Replaces the self chain with the single given certificate and keeps the existing private
     * key.
     */
    fun setRegisteredCert(cert: Certificate) {
        val selfEntry:KeyStore.PrivateKeyEntry = keyStore.getEntry(selfAlias, passwordProtection) as KeyStore.PrivateKeyEntry
        val entry = KeyStore.PrivateKeyEntry(selfEntry.privateKey, arrayOf(cert))
        keyStore.setEntry(selfAlias, entry, passwordProtection)
        save()
    }
}
