/*
 * Runs certificate and key operations on a background worker for callers anywhere in the app. Each
 * companion function wraps a callback in a ResultReceiver bound to the main looper, puts it in an
 * Intent with a RequestCode and an optional Base64 certificate payload, and starts the service.
 * onHandleIntent then reads the code, calls PKITools, and answers with OK or ERROR and a Bundle
 * keyed by the response constants. PKITools is initialised in onCreate before any intent is
 * handled. The encoded public key is cached in a companion field that lasts as long as the
 * process.
 */
package io.velvitor.security.service

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.util.Base64
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.security.PKITools
import io.velvitor.security.service.receiver.CertAndKeyReceiver
import io.velvitor.security.service.receiver.KeysReceiver
import io.velvitor.security.service.receiver.OperationCompleteReceiver
import io.velvitor.security.service.receiver.PrivateKeyReceiver
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.security.service.receiver.SubCertReceiver
import java.io.ByteArrayInputStream
import java.security.cert.X509Certificate

/**
 * As an IntentService it handles queued intents one at a time on a single worker thread, so
 * requests are served in the order they were started.
 */
class PKIService : IntentService("PKIService") {

    companion object {

        /**
         * Extra key for the ResultReceiver; ERROR and OK are the result codes passed to
         * ResultReceiver.send.
         */
        const val RECEIVER = "receiver"
        const val ERROR = 1
        const val OK = 0

        // Request
        private const val REQUEST = "request"

        // Response
        const val PUBLIC_KEY = "publicKey"
        /**
         * One key serves both directions: incoming certificate payloads (a String array for
         * subscription, a single String for registered and root) and the outgoing certificate
         * bytes of GET_CERT_AND_KEY.
         */
        const val CERT_CHAIN = "certChain"
        const val PRIVATE_KEY = "privateKey"
        const val SUB_CERT = "subCert"
        const val ROOT_CERT = "rootCert"
        const val CERT = "cert"
        const val CERT_DATE = "certDate"
        const val HAS_CERT = "hasCert"
        const val ERROR_MESSAGE = "errorMessage"
        /**
         * Base64 (NO_WRAP) form of the public key, filled by the first GET_PUBLIC_KEY request and
         * reused afterwards; nothing here resets it, so a key replaced later would still be
         * answered from this value.
         */
        var publicKeyEncoded: String? = null
        fun getPublicKey(
            context: Context,
            callback: PublicKeyReceiver.Callback
        ) {
            val receiver = PublicKeyReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.GET_PUBLIC_KEY)
            // A failure to start the service is reported through callback.onError, with "Error"
            // used when the exception has no message.
            try {
                context.startService(intent)
            } catch (e: Exception) {
                callback.onError(e.message ?: "Error")
            }
        }


        /**
         * Unlike the other requests, startService is not wrapped here, so a start failure
         * propagates to the caller.
         */
        fun getPrivateKey(
            context: Context,
            callback: PrivateKeyReceiver.Callback
        ) {
            // The Handler on the main looper makes the callback run on the main thread, not on the
            // service worker.
            val receiver = PrivateKeyReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.GET_PRIVATE_KEY)
            context.startService(intent)
        }

        /**
         * Each element of certChain must be one Base64 (NO_WRAP) encoded certificate; the service
         * parses them in array order.
         */
        fun setSubscriptionCert(
            context: Context, certChain: Array<String>,
            callback: OperationCompleteReceiver.Callback
        ) {
            val receiver = OperationCompleteReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.SET_SUBSCRIPTION_CERT)
                    .putExtra(CERT_CHAIN, certChain)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
            // This runs as soon as startService returns, before the worker has stored the new
            // chain, and also when the start failed.
            clearSubscriptionCache(context)
        }

        /**
         * certChain here is a single Base64 certificate, not an array, even though it travels
         * under the CERT_CHAIN key.
         */
        fun setRegisteredCert(
            context: Context, certChain: String,
            callback: OperationCompleteReceiver.Callback
        ) {
            val receiver = OperationCompleteReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.SET_REGISTERED_CERT)
                    .putExtra(CERT_CHAIN, certChain)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
        }

        fun removeSubscriptionCert(
            context: Context,
            callback: OperationCompleteReceiver.Callback
        ) {
            val receiver = OperationCompleteReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.REMOVE_SUBSCRIPTION_CERT)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
            // As with setting a subscription, the cache is cleared on the caller's thread without
            // waiting for the service to remove the certificate.
            clearSubscriptionCache(context)
        }

        /**
         * Delegates to CryptoCoverDatabaseHolder.deleteAll with the caller's context, outside the
         * service worker.
         */
        private fun clearSubscriptionCache(context: Context) {
            CryptoCoverDatabaseHolder.deleteAll(context)
        }

        /**
         * The service casts the parsed certificate to X509Certificate; if the cast fails, the
         * callback receives ERROR.
         */
        fun setRootCert(
            context: Context, cert: String,
            callback: OperationCompleteReceiver.Callback
        ) {
            val receiver = OperationCompleteReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.SET_ROOT_CERT)
                    .putExtra(CERT_CHAIN, cert)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
        }

        /**
         * The answer carries raw encoded bytes for the private key and certificate, not Base64
         * strings.
         */
        fun getCertAndKey(
            context: Context,
            callback: CertAndKeyReceiver.Callback
        ) {
            val receiver = CertAndKeyReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.GET_CERT_AND_KEY)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
        }

        /**
         * The answer holds raw encoded bytes for both keys under PUBLIC_KEY and PRIVATE_KEY.
         */
        fun getKeys(
            context: Context,
            callback: KeysReceiver.Callback
        ) {
            val receiver = KeysReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.GET_KEYS)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
        }

        /**
         * The callback receives an empty string when no subscription certificate is stored.
         */
        fun getSubCert(
            context: Context,
            callback: SubCertReceiver.Callback
        ) {
            val receiver = SubCertReceiver(
                Handler(context.mainLooper),
                callback
            )
            val intent =
                Intent(
                    context,
                    PKIService::class.java
                )
                    .putExtra(RECEIVER, receiver)
                    .putExtra(REQUEST, RequestCode.GET_SUB_CERT)
            try {
                context.startService(intent)
            } catch (e: Exception) {
                // TODO Handle error
            }
        }
    }

    /**
     * Enum values are Serializable, so they go into the Intent with putExtra and come back with
     * getSerializableExtra.
     */
    enum class RequestCode {
        GET_PUBLIC_KEY,
        GET_PRIVATE_KEY,
        SET_SUBSCRIPTION_CERT,
        SET_ROOT_CERT,
        GET_CERT_AND_KEY,
        GET_KEYS,
        GET_SUB_CERT,
        REMOVE_SUBSCRIPTION_CERT,
        SET_REGISTERED_CERT
    }

    /**
     * Refers to the shared PKITools object, so all service instances and requests work on the same
     * state.
     */
    private val pkiTools = PKITools

    override fun onCreate() {
        super.onCreate()
        // Runs on every service creation; an IntentService stops when its queue empties, so init
        // can be called again for later requests.
        pkiTools.init(applicationContext.filesDir.absolutePath)
    }

    override fun onHandleIntent(i: Intent?) {
        // A null intent ends handling at once, and no receiver is called.
        val intent = i ?: return

        // Without a receiver there is nowhere to report, so the request is dropped silently.
        val receiver = intent.getParcelableExtra<ResultReceiver>(RECEIVER) ?: return
        // A missing request code is reported as ERROR with a fixed message, not thrown.
        if (!intent.hasExtra(REQUEST)) {
            val bundle = Bundle()
            bundle.putString(ERROR_MESSAGE, "Wrong request code")
            receiver.send(
                ERROR,
                bundle
            )
        } else {
            // The cast is outside any try block, so a REQUEST extra of another type throws out of
            // onHandleIntent and the receiver is never called.
            val requestCode =
                intent.getSerializableExtra(REQUEST) as RequestCode

            when (requestCode) {
                RequestCode.GET_PUBLIC_KEY -> {
                    // On the first request the key is encoded and stored through also; later
                    // requests skip pkiTools and return the stored string.
                    val encoded = publicKeyEncoded ?: Base64.encodeToString(
                        pkiTools.getPublicKey().encoded,
                        Base64.NO_WRAP
                    ).also { publicKeyEncoded = it }
                    val bundle = Bundle()
                    bundle.putString(
                        PUBLIC_KEY, encoded
                    )
                    receiver.send(OK, bundle)

                }
                RequestCode.GET_PRIVATE_KEY -> {
                    // The private key comes from the certificate-and-key pair and is returned as
                    // Base64, unlike the raw bytes of GET_CERT_AND_KEY and GET_KEYS.
                    val privateKey =
                        pkiTools.getCertAndKey().privateKey
                    val bundle = Bundle()
                    bundle.putString(
                        PRIVATE_KEY,
                        Base64.encodeToString(
                            privateKey.encoded, Base64.NO_WRAP
                        )
                    )
                    receiver.send(OK, bundle)
                }
                RequestCode.SET_SUBSCRIPTION_CERT -> {
                    // The catch covers a missing array (the !! check), bad Base64 and unparsable
                    // certificates; because e.message can be null, ERROR_MESSAGE may be absent or
                    // null in the Bundle.
                    try {
                        val certChain =
                            intent.getStringArrayExtra(CERT_CHAIN)!!
                        // map keeps the input order, so an array of two strings becomes two
                        // certificates in the same order before they are passed on as an array.
                        val certList = certChain.map {
                            pkiTools.certFactory.generateCertificate(
                                ByteArrayInputStream(Base64.decode(it, Base64.NO_WRAP))
                            )
                        }
                        pkiTools.setSubscriptionCert(certList.toTypedArray())
                        receiver.send(OK, Bundle())
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString(ERROR_MESSAGE, e.message)
                        receiver.send(ERROR, bundle)
                    }
                }
                RequestCode.SET_REGISTERED_CERT -> {
                    // Any failure in decoding, parsing or storing is caught and sent as ERROR
                    // together with the exception message.
                    try {
                        val certChain =
                            intent.getStringExtra(CERT_CHAIN)
                        val cert =
                            pkiTools.certFactory.generateCertificate(
                                ByteArrayInputStream(Base64.decode(certChain, Base64.NO_WRAP))
                            )
                        pkiTools.setRegisteredCert(cert)
                        receiver.send(OK, Bundle())
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString(ERROR_MESSAGE, e.message)
                        receiver.send(ERROR, bundle)
                    }
                }
                RequestCode.REMOVE_SUBSCRIPTION_CERT -> {
                    // Without a try block, an exception from removeSubscriptionCert escapes
                    // onHandleIntent and the caller's callback never fires.
                    pkiTools.removeSubscriptionCert()
                    receiver.send(OK, Bundle())
                }
                RequestCode.SET_ROOT_CERT -> {
                    // The ClassCastException from the X509Certificate cast is caught here as well
                    // and reported as ERROR.
                    try {
                        val certChain =
                            intent.getStringExtra(CERT_CHAIN)
                        val cert =
                            pkiTools.certFactory.generateCertificate(
                                ByteArrayInputStream(Base64.decode(certChain, Base64.NO_WRAP))
                            ) as X509Certificate
                        pkiTools.setRootCert(cert)
                        receiver.send(OK, Bundle())
                    } catch (e: Exception) {
                        val bundle = Bundle()
                        bundle.putString(ERROR_MESSAGE, e.message)
                        receiver.send(ERROR, bundle)
                    }
                }
                RequestCode.GET_CERT_AND_KEY -> {
                    val certAndKey =
                        pkiTools.getCertAndKey()
                    val bundle = Bundle()
                    // certificate.encoded is a single certificate's encoding, stored under the
                    // CERT_CHAIN key.
                    bundle.putByteArray(PRIVATE_KEY, certAndKey.privateKey.encoded)
                    bundle.putByteArray(
                        CERT_CHAIN,
                        certAndKey.certificate.encoded
                    )
                    receiver.send(OK, bundle)
                }
                RequestCode.GET_KEYS -> {
                    val bundle = Bundle()
                    bundle.putByteArray(PUBLIC_KEY, pkiTools.getPublicKey().encoded)
                    // The two keys come from separate PKITools calls: the public key from
                    // getPublicKey and the private key from getCertAndKey.
                    bundle.putByteArray(PRIVATE_KEY, pkiTools.getCertAndKey().privateKey.encoded)
                    receiver.send(OK, bundle)
                }
                RequestCode.GET_SUB_CERT -> {
                    val cert = pkiTools.getSubCert()
                    // A null certificate becomes "", so the status is OK and SUB_CERT is always a
                    // non-null string; callers must treat an empty string as "none".
                    val encodedCert = cert?.let {
                        Base64.encodeToString(it.encoded, Base64.NO_WRAP)
                    } ?: ""
                    val bundle = Bundle()
                    bundle.putString(SUB_CERT, encodedCert)
                    receiver.send(OK, bundle)
                }
            }
        }
    }

}
