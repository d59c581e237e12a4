/*
 * Sends app requests to the backend by writing them into a Firebase Realtime Database and waiting
 * for the answer to appear in the same node. The companion helpers pack the arguments into an
 * Intent with a "command" name and a TransportServiceReceiver, then start this service. The
 * overridden execute maps the command to a Request.Type and finds the app uid, either at once or
 * by subscribing to FirebaseHelper.appUidObservable. executeCommand then builds a node under
 * requests/<uid> and hands it to a per-command method. Most of those methods write a NEW_REQUEST
 * map and call runListener, which reports DONE, ERROR or a 15 second timeout and then deletes the
 * node.
 */
package io.velvitor.transport

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import io.velvitor.transport.entity.CertificateResponse
import io.velvitor.transport.entity.ConnectionResult
import io.velvitor.transport.entity.CryptoCoverData
import io.velvitor.transport.entity.OrderResponse
import io.velvitor.transport.entity.Product
import io.velvitor.transport.entity.RegisterNode
import io.velvitor.transport.entity.Request
import io.velvitor.transport.entity.Server
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.io.Serializable

/**
 * Intent-driven service that turns each incoming command into one database request node and
 * reports its outcome through the callback supplied with the Intent.
 */
class FirebaseTransportService : IntentTransportService(FirebaseTransportService::class.java.name) {

    /**
     * Maps each consumer that is waiting for a uid to its own subscription, so the consumer can
     * look itself up and dispose that subscription after its first non-empty uid.
     */
    private val executionPool: HashMap<Consumer<String>, Disposable> = HashMap()

    override fun execute(command: String, intent: Intent, callback: TransportService.DataCallbackAsync<in Serializable>) {
        try {
            // An unknown command name makes valueOf throw IllegalArgumentException, which the
            // catch below turns into callback.onError.
            val commandType = Request.Type.valueOf(command)
            val database = FirebaseHelper.getDatabase(this, "application")
            val subject = FirebaseHelper.appUidObservable
            // A non-empty uid is already published, so the command runs immediately against
            // requests/<uid>.
            if (subject.value != null && subject.value!!.isNotEmpty()) {
                val ref = database.child(BRANCH_REQUEST).child(subject.value ?: "")
                executeCommand(intent, callback, commandType, ref)
            } else {
                // With no uid yet the command is deferred. Empty uids are skipped, and the first
                // non-empty one disposes this subscription before running the command, so one
                // execute call sends at most one request.
                val consumer = object : Consumer<String> {
                    override fun accept(uid: String) {
                        if (uid.isNotEmpty()) {
                            executionPool[this]?.dispose()
                            val requestRef = database.child(BRANCH_REQUEST).child(uid)
                            executeCommand(intent, callback, commandType, requestRef)
                        }
                    }
                }
                // The Disposable is stored under the consumer itself, which is the key accept uses
                // to find and dispose it.
                subject.subscribe(consumer).let {
                    executionPool.put(consumer, it)
                }
                // Called only on the branch that has no uid, after the subscription above has been
                // registered.
                FirebaseHelper.runLoginAppWorker()
            }
        } catch (e: Exception) {
            // Any exception thrown on the immediate path is reported as an error. A null message
            // becomes an empty string.
            callback.onError(e.message ?: "")
        }
    }

    private fun executeCommand(intent: Intent, callback: TransportService.DataCallbackAsync<in Serializable>, command: Request.Type, ref: DatabaseReference) {
        // The node key is the command name plus a process-wide counter. The first CREATE_ORDER
        // after process start gets "CREATE_ORDER:0" and the next request of any type gets ":1", so
        // repeated commands of one type get separate nodes. The counter also advances for
        // DELETE_OLD_REQUESTS and GET_SKUS, which never use child.
        val child = ref.child(command.name + ":" + (requestCounter++))
        when (command) {
            Request.Type.DELETE_OLD_REQUESTS -> {
                // Removes the whole requests/<uid> branch rather than the new child. No listener
                // is started, so no callback result follows.
                ref.removeValue()
            }
            Request.Type.REGISTER_NODE -> {
                val googleAccount = intent.getStringExtra(FIELD_GOOGLE_TOKEN)
                val walletAccount = intent.getStringExtra(FIELD_WALLET_TOKEN)
                val publicKey = intent.getStringExtra(FIELD_PUBLIC_KEY)
                val createNew = intent.getBooleanExtra(FIELD_CREATE_NEW, false)
                registerNode(child, googleAccount, walletAccount, publicKey, createNew, callback)
            }
            Request.Type.CREATE_ORDER -> {
                val type = intent.getStringExtra(FIELD_TYPE)
                val userKey = intent.getStringExtra(FIELD_PUBLIC_KEY)
                val productId = intent.getStringExtra(FIELD_PRODUCT_ID)
                val amount = intent.getLongExtra(FIELD_AMOUNT, 0)
                val currencyCode = intent.getStringExtra(FIELD_CURRENCY_CODE)
                val localizedName = intent.getStringExtra(FIELD_LOCALIZED_NAME)
                val walletAddress = intent.getStringExtra(FIELD_WALLET_ADDRESS)
                createOrder(child, type, userKey, productId, amount, currencyCode, localizedName, walletAddress, callback)
            }
            Request.Type.CANCEL_ORDER -> {
                val userKey = intent.getStringExtra(FIELD_KEY)
                val orderId = intent.getStringExtra(FIELD_ORDER_ID)
                requestCancelOrder(child, userKey, orderId, callback)
            }
            Request.Type.PURCHASE_VALIDATION -> {
                val userKey = intent.getStringExtra(FIELD_KEY)
                val orderId = intent.getStringExtra(FIELD_ORDER_ID)
                val token = intent.getStringExtra(FIELD_TOKEN)
                purchaseValidation(child, userKey, orderId, token, callback)
            }
            Request.Type.GET_SERVER -> {
                val region = intent.getStringExtra(FIELD_REGION)
                val targetRegion = intent.getStringExtra(FIELD_TARGET_REGION)
                val clientId = intent.getStringExtra(FIELD_CLIENT_ID)
                requestServer(child, region, targetRegion, clientId, callback)
            }
            Request.Type.ORDER_PAYMENT -> {
                val key = intent.getStringExtra(FIELD_KEY)
                val orderId = intent.getStringExtra(FIELD_ORDER_ID)
                requestOrderPayment(child, key, orderId, callback)
            }
            Request.Type.CONNECTION_RESULT -> {
                // The extra must hold a ConnectionResult, because the cast is unchecked against
                // any other type.
                val result = intent.getSerializableExtra(FIELD_CONNECTION_RESULT) as ConnectionResult
                sendConnectionResult(child, result, callback)
            }
            Request.Type.GET_CRYPTO_COVER_DATA -> {
                val key = intent.getStringExtra(FIELD_KEY)
                requestCryptoCoverData(child, key, callback)
            }
            Request.Type.GET_SKUS -> {
                val type = intent.getStringExtra(FIELD_TYPE)
                // The stored name must match STORE, COIN or AGREEMENT. The companion requestSkus
                // stores type.name, so the value round-trips.
                requestSkus(ProductType.valueOf(type), callback)
            }
            Request.Type.CANCEL_SUBSCRIPTION -> {
                val key = intent.getStringExtra(FIELD_KEY)
                requestCancelSubscription(child, key, callback)
            }
            Request.Type.PUBLIC_KEY_NOTIFY -> {
                val pKey = intent.getStringExtra(FIELD_PUBLIC_KEY)
                sendPublicKeyNotify(child, pKey, callback)
            }
        }
    }

    /**
     * Wraps the expected answer class in a ClassValueExtractor and passes it to runListener.
     */
    private fun <T : Serializable> runListenerWithTimeOut(child: DatabaseReference, callback: TransportService.DataCallbackAsync<in Serializable>, valueType: Class<T>, timeOut: Int) {
        runListener(child, callback, timeOut, ClassValueExtractor(valueType))
    }

    /**
     * Waits on the request node for a single outcome. The node moves from NEW_REQUEST to DONE or
     * ERROR, and success, error or timeout each stop the timer, detach the listener, clear the
     * node and call the callback.
     */
    private fun <T : Serializable> runListener(child: DatabaseReference, callback: TransportService.DataCallbackAsync<in Serializable>, timeOut: Int, extractor: ValueExtractor<T>) {
        // A new main-looper Handler is created per request and holds only the timeout runnable, so
        // removeCallbacksAndMessages(null) cancels exactly that timeout.
        val timer = Handler(Looper.getMainLooper())
        val listener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // While NEW_REQUEST is still present the answer has not arrived yet. This includes
                // the first event fired with the freshly written request, so the event is ignored
                // and the timeout keeps running.
                if (dataSnapshot.hasChild(Request.Value.NEW_REQUEST.name)) {
                    return //wait when value will be init
                } else if (dataSnapshot.hasChild(Request.Value.DONE.name)) {
                    // The timer and listener are stopped before the result is delivered. Otherwise
                    // the timeout, or the event raised by deleting the node, could report a second
                    // outcome.
                    timer.removeCallbacksAndMessages(null)
                    child.removeEventListener(this)
                    try {
                        // The extractor decodes the DONE child into the expected class. A null
                        // value fails the Serializable cast and is reported through onError, as is
                        // any decoding exception.
                        callback.onDataReceived(extractor.getValue(dataSnapshot.child(Request.Value.DONE.name)) as Serializable)
                    } catch (e: Exception) {
                        onError(e.message)
                    } finally {
                        try {
                            // Deletes the handled request node. A failure here is only printed,
                            // because the result has already been delivered.
                            child.setValue(null)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                } else if (dataSnapshot.hasChild(Request.Value.ERROR.name)) {
                    // The ERROR child is expected to hold the message text. A null message falls
                    // back to the unknown-response string in onError.
                    onError(dataSnapshot.child(Request.Value.ERROR.name).getValue(String::class.java))
                } else {
                    // Any other shape, such as an empty snapshot, counts as an unknown response
                    // and ends the request.
                    onError(getString(R.string.unknown_response_message))
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                onError(databaseError.message)
            }

            private fun onError(message: String?) {
                timer.removeCallbacksAndMessages(null)
                // The listener is detached before setValue(null). Deleting the node would
                // otherwise fire onDataChange again with an empty snapshot and call onError a
                // second time.
                child.removeEventListener(this)
                child.setValue(null)
                callback.onError(message ?: getString(R.string.unknown_response_message))
            }
        }
        // Runs after timeOut milliseconds (15000, so 15 s for every caller here) unless a listener
        // outcome cancels it first. It deletes the node, detaches the listener and reports the
        // timeout message.
        timer.postDelayed(object : Runnable {
            override fun run() {
                child.setValue(null)
                child.removeEventListener(listener)
                callback.onError(getString(R.string.timeout_message))
            }
        }, timeOut.toLong())
        // Attached after the timer is posted. Firebase fires the listener once with the current
        // node contents and again on every change until it is removed.
        child.addValueEventListener(listener)
    }

    /**
     * Each request method follows the same order. It writes the argument map under NEW_REQUEST
     * first and then starts listening, so the listener's first event already sees the pending
     * request.
     */
    private fun purchaseValidation(child: DatabaseReference, key: String, orderId: String, token: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_KEY] = key
        request[FIELD_ORDER_ID] = orderId
        request[FIELD_TOKEN] = token
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        // The DONE child is decoded as a CertificateResponse.
        runListenerWithTimeOut(child, callback, CertificateResponse::class.java, TIME_OUT)
    }

    /**
     * googleAccount and walletAccount may be null and are written as given, while createNew is
     * stored as a boolean.
     */
    private fun registerNode(child: DatabaseReference, googleAccount: String?, walletAccount: String?, publicKey: String, createNew: Boolean, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_GOOGLE_TOKEN] = googleAccount
        request[FIELD_WALLET_TOKEN] = walletAccount
        request[FIELD_PUBLIC_KEY] = publicKey
        request[FIELD_CREATE_NEW] = createNew
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, RegisterNode::class.java, TIME_OUT)
    }

    /**
     * The answer is read as a plain String.
     */
    private fun requestCancelSubscription(child: DatabaseReference, pKey: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_KEY] = pKey
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, String::class.java, TIME_OUT)
    }

    /**
     * Sends the public key under FIELD_PUBLIC_KEY and expects a String answer.
     */
    private fun sendPublicKeyNotify(child: DatabaseReference, pKey: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_PUBLIC_KEY] = pKey
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, String::class.java, TIME_OUT)
    }

    /**
     * Expects a CryptoCoverData answer for the given key.
     */
    private fun requestCryptoCoverData(child: DatabaseReference, key: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_KEY] = key
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, CryptoCoverData::class.java, TIME_OUT)
    }

    /**
     * Expects a Server answer for the region, target region and client id.
     */
    private fun requestServer(child: DatabaseReference, region: String, targetRegion: String, clientId: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_REGION] = region
        request[FIELD_TARGET_REGION] = targetRegion
        request[FIELD_CLIENT_ID] = clientId
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, Server::class.java, TIME_OUT)
    }

    /**
     * Does not wait for a backend answer. The outcome comes from the write task's failure and
     * success listeners, so no timeout runs and the node is not cleared here.
     */
    private fun sendConnectionResult(child: DatabaseReference, result: ConnectionResult, callback: TransportService.DataCallbackAsync<in Serializable>) {
        child.child(Request.Value.NEW_REQUEST.name).setValue(result)
            .addOnFailureListener(ConnectionResultFailureListener(callback))
            .addOnSuccessListener(ConnectionResultSuccessListener(callback))
    }

    /**
     * Seven fields are written in one map, with amount kept as a Long. The answer is decoded as an
     * OrderResponse.
     */
    private fun createOrder(child: DatabaseReference, type: String, key: String, productId: String, amount: Long, currencyCode: String, localizedName: String, walletAddress: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_TYPE] = type
        request[FIELD_PUBLIC_KEY] = key
        request[FIELD_PRODUCT_ID] = productId
        request[FIELD_AMOUNT] = amount
        request[FIELD_CURRENCY_CODE] = currencyCode
        request[FIELD_LOCALIZED_NAME] = localizedName
        request[FIELD_WALLET_ADDRESS] = walletAddress
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, OrderResponse::class.java, TIME_OUT)
    }

    /**
     * Cancel and payment requests both send key and orderId and expect a String answer.
     */
    private fun requestCancelOrder(child: DatabaseReference, key: String, orderId: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_KEY] = key
        request[FIELD_ORDER_ID] = orderId
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, String::class.java, TIME_OUT)
    }

    private fun requestOrderPayment(child: DatabaseReference, key: String, orderId: String, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val request = HashMap<String, Any?>()
        request[FIELD_KEY] = key
        request[FIELD_ORDER_ID] = orderId
        child.child(Request.Value.NEW_REQUEST.name).setValue(request)
        runListenerWithTimeOut(child, callback, String::class.java, TIME_OUT)
    }

    /**
     * Does not use a request node. It reads products/version once and passes the cached version to
     * SkusVersionListener, which decides what to deliver for the given type.
     */
    private fun requestSkus(type: ProductType, callback: TransportService.DataCallbackAsync<in Serializable>) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Defaults to 0 when no version has been cached yet.
        val cacheVersion = preferences.getInt(CACHE_VERSION_PREFERENCES, 0)
        val database = FirebaseHelper.getDatabase(this, "application")
        val versionRef = database.child("products")
            .child("version")
        versionRef.addListenerForSingleValueEvent(SkusVersionListener(this, callback, cacheVersion, type))
    }

    enum class ProductType {
        STORE,
        COIN,
        AGREEMENT,
    }

    /**
     * Turns the DONE snapshot into the typed result that runListener delivers. A null return is
     * reported as an error.
     */
    interface ValueExtractor<T : Serializable> {
        fun getValue(dataSnapshot: DataSnapshot): T?
    }

    companion object {
        /**
         * Timeout in milliseconds, passed to postDelayed.
         */
        private const val TIME_OUT = 15000
        /**
         * Shared by every instance in the process. It only ever grows, which keeps request node
         * keys distinct.
         */
        private var requestCounter = 0

        private const val FIELD_KEY = "key"
        private const val FIELD_TOKEN = "token"
        private const val FIELD_PUBLIC_KEY = "publicKey"
        private const val FIELD_ORDER_ID = "orderId"
        private const val FIELD_CLIENT_ID = "clientId"
        private const val FIELD_CREATE_NEW = "createNew"
        private const val FIELD_REGION = "region"
        private const val FIELD_TARGET_REGION = "targetRegion"
        private const val FIELD_TYPE = "type"
        private const val FIELD_PRODUCT_ID = "productId"
        private const val FIELD_AMOUNT = "amount"
        private const val FIELD_CURRENCY_CODE = "currencyCode"
        private const val FIELD_LOCALIZED_NAME = "localizedName"
        private const val FIELD_WALLET_ADDRESS = "walletAddress"
        private const val FIELD_CONNECTION_RESULT = "result"
        /**
         * Root branch under which each app uid owns its request nodes.
         */
        private const val BRANCH_REQUEST = "requests"
        private const val FIELD_GOOGLE_TOKEN = "googleToken"
        private const val FIELD_WALLET_TOKEN = "walletToken"

        /**
         * Each companion helper builds an Intent for this service and attaches a
         * TransportServiceReceiver that holds the callback and a Handler on the caller's main
         * looper. It then starts the service. The extra keys must match the ones executeCommand
         * reads for the same command.
         */
        fun purchaseValidation(context: Context, key: String, orderId: String, token: String, callback: TransportService.DataCallbackAsync<in CertificateResponse>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra("command", Request.Type.PURCHASE_VALIDATION.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            intent.putExtra(FIELD_KEY, key)
            intent.putExtra(FIELD_ORDER_ID, orderId)
            intent.putExtra(FIELD_TOKEN, token)
            context.startService(intent)
        }

        fun registerNode(context: Context, googleAccount: String?, walletAccount: String?, publicKey: String, createNew: Boolean, callback: TransportService.DataCallbackAsync<in RegisterNode>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra("command", Request.Type.REGISTER_NODE.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            intent.putExtra(FIELD_GOOGLE_TOKEN, googleAccount)
            intent.putExtra(FIELD_WALLET_TOKEN, walletAccount)
            intent.putExtra(FIELD_PUBLIC_KEY, publicKey)
            intent.putExtra(FIELD_CREATE_NEW, createNew)
            context.startService(intent)
        }

        /**
         * No callback is set on the receiver, matching DELETE_OLD_REQUESTS, which reports nothing.
         */
        fun deleteOldRequests(context: Context) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            intent.putExtra("command", Request.Type.DELETE_OLD_REQUESTS.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        /**
         * appKey travels as FIELD_KEY, which the CANCEL_SUBSCRIPTION branch reads back.
         */
        fun requestCancelSubscription(context: Context, appKey: String, callback: TransportService.DataCallbackAsync<Any>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_KEY, appKey)
            intent.putExtra("command", Request.Type.CANCEL_SUBSCRIPTION.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        fun sendPublicKeyNotify(context: Context, pKey: String, callback: TransportService.DataCallbackAsync<in String>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_PUBLIC_KEY, pKey)
            intent.putExtra("command", Request.Type.PUBLIC_KEY_NOTIFY.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        fun requestCryptoCoverData(context: Context, appKey: String, callback: TransportService.DataCallbackAsync<in CryptoCoverData>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_KEY, appKey)
            intent.putExtra("command", Request.Type.GET_CRYPTO_COVER_DATA.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        fun requestServer(context: Context, region: String, targetRegion: String, clientId: String, callback: TransportService.DataCallbackAsync<in Server>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_REGION, region)
            intent.putExtra(FIELD_TARGET_REGION, targetRegion)
            intent.putExtra(FIELD_CLIENT_ID, clientId)
            intent.putExtra("command", Request.Type.GET_SERVER.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        /**
         * The ConnectionResult travels as a Serializable extra under FIELD_CONNECTION_RESULT.
         */
        fun sendConnectionResult(context: Context, result: ConnectionResult, callback: TransportService.DataCallbackAsync<in String>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_CONNECTION_RESULT, result)
            intent.putExtra("command", Request.Type.CONNECTION_RESULT.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        /**
         * Parameter names differ from the keys used. packageId goes under FIELD_PRODUCT_ID, price
         * under FIELD_AMOUNT and sha1 under FIELD_WALLET_ADDRESS, and createOrder reads them back
         * under those keys.
         */
        fun createOrder(context: Context, type: String, publicKey: String, packageId: String, localizedName: String, price: Long, currencyCode: String, sha1: String, callback: TransportService.DataCallbackAsync<in OrderResponse>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_TYPE, type)
            intent.putExtra(FIELD_PUBLIC_KEY, publicKey)
            intent.putExtra(FIELD_PRODUCT_ID, packageId)
            intent.putExtra(FIELD_AMOUNT, price)
            intent.putExtra(FIELD_CURRENCY_CODE, currencyCode)
            intent.putExtra(FIELD_WALLET_ADDRESS, sha1)
            intent.putExtra(FIELD_LOCALIZED_NAME, localizedName)
            intent.putExtra("command", Request.Type.CREATE_ORDER.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        /**
         * publicKey is stored as FIELD_KEY, which the CANCEL_ORDER branch reads as userKey.
         */
        fun requestCancelOrder(context: Context, publicKey: String, orderId: String, callback: TransportService.DataCallbackAsync<in String>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra(FIELD_KEY, publicKey)
            intent.putExtra(FIELD_ORDER_ID, orderId)
            intent.putExtra("command", Request.Type.CANCEL_ORDER.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        /**
         * The enum travels as its name, and executeCommand restores it with ProductType.valueOf.
         */
        fun requestSkus(context: Context, type: ProductType, callback: TransportService.DataCallbackAsync<in ArrayList<Product>>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra("command", Request.Type.GET_SKUS.name)
            intent.putExtra(FIELD_TYPE, type.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            context.startService(intent)
        }

        fun requestOrderPayment(context: Context, key: String, orderId: String, callback: TransportService.DataCallbackAsync<in String>) {
            val intent = Intent(context, FirebaseTransportService::class.java)
            val receiver = TransportServiceReceiver<Any>(Handler(context.mainLooper))
            receiver.callback = callback
            intent.putExtra("command", Request.Type.ORDER_PAYMENT.name)
            intent.putExtra("TRANSPORT_RECEIVER", receiver)
            intent.putExtra(FIELD_KEY, key)
            intent.putExtra(FIELD_ORDER_ID, orderId)
            context.startService(intent)
        }
    }


    /**
     * Key in the default shared preferences holding the cached products version that requestSkus
     * reads.
     */
    val CACHE_VERSION_PREFERENCES = "cache_version_preferences"

}
