/*
 * Sets up the Firebase apps the wallet uses and signs into them with email and password: one
 * sign-in for the application and one for the first wallet account. init builds FirebaseOptions
 * from string resources, makes sure a default app exists, then starts each sign-in behind an
 * AtomicBoolean so that only one attempt per target runs at a time. Each AuthWorker signs in and
 * registers the user when none is found. It then publishes the uid, or an empty string on any
 * failure, to its BehaviorSubject and clears its in-progress flag. getDatabase and reconnect look
 * up apps by name.
 */
package io.velvitor.transport

import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.util.Log
import android.widget.Toast

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.mfcoin.core.wallet.WalletPocketHD

import io.velvitor.security.crypto.DH
import io.velvitor.security.service.PKIService
import io.velvitor.wallet.WalletApplication
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.atomic.AtomicBoolean

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

object FirebaseHelper {

    /**
     * Appended to the first external address of the wallet's first account to form the sign-in
     * email.
     */
    const val EMAIL_POSTFIX = "@wallet-auth.example"
    /**
     * Names passed to FirebaseApp.getInstance by getDatabase and reconnect; ACC is also the name
     * init creates the account app under.
     */
    const val APP = "application"
    const val ACC = "account"

    /**
     * Only read in the shown code; while it is null, init calls PKIService.getKeys instead, and
     * runLoginAppWorker only releases the flag.
     */
    internal var appAuthWorker: AuthWorker? = null
    private var accAuthWorker: AuthWorker? = null

    val appExists by lazy {
        MutableLiveData<Boolean>()
    }

    val accExists by lazy {
        MutableLiveData<Boolean>()
    }

    /**
     * New subscribers receive the latest uid at once; an empty string means the last attempt
     * failed.
     */
    val appUidObservable: BehaviorSubject<String> = BehaviorSubject.create()
    val accUidObservable: BehaviorSubject<String> = BehaviorSubject.create()

    /**
     * True while a sign-in is running. sendNotify resets it, and so does every early exit in init.
     * getAndSet(true) tests and claims the flag in one atomic step, so concurrent init or runLogin
     * calls never start a second attempt.
     */
    internal var appInitInProcess = AtomicBoolean(false)
    private var accInitInProcess = AtomicBoolean(false)

    fun init(context: Context) {

        val applicationId = context.resources.getString(R.string.application_id)
        val apiKey = context.resources.getString(R.string.api_key)
        val database = context.resources.getString(R.string.database)

        val options = FirebaseOptions.Builder()
                .setApplicationId(applicationId)
                .setApiKey(apiKey)
                .setDatabaseUrl(database)
                .build()

        // getInstance() throws while no default app exists, so the catch creates one; later init
        // calls find it and skip initializeApp.
        try {
            FirebaseApp.getInstance()
        } catch (e: Exception) {
            FirebaseApp.initializeApp(context, options)
        }

        // An existing worker is not rerun here, so the flag is released at once; runLoginAppWorker
        // is the way to rerun it.
        if (!appInitInProcess.getAndSet(true)) {
            if (appAuthWorker == null) {
                PKIService.getKeys(context, AppAuthKeysCallback(context, options))
            } else
                appInitInProcess.set(false)
        }

        // Every failed check below releases the flag, and so does any exception while reading the
        // address or key, so a later init can try again.
        if (!accInitInProcess.getAndSet(true)) {
            if (accAuthWorker == null) {
                if (context.applicationContext is WalletApplication) {
                    val wallet = (context.applicationContext as WalletApplication).wallet
                    val account = wallet?.allAccounts
                    if (account != null && account.isNotEmpty()) {
                        val acc = account[0]
                        if (acc is WalletPocketHD) {
                            try {
                                // The address becomes the user name and the DH.getSha256 result of
                                // the master public key becomes the password, so the same wallet
                                // always produces the same credentials.
                                val email = acc.firstExternalAddress.toString()
                                val pass = DH.getSha256(wallet.masterKey.pubKey)
                                if (email.isNotEmpty() && pass.isNotEmpty()) {
                                    // Reuses the app named ACC when it exists; otherwise creates
                                    // it with the same options, because a second app under one
                                    // name would throw.
                                    val app = FirebaseApp.getApps(context)
                                            .firstOrNull { it.name == ACC }
                                    if (app != null)
                                        accAuthWorker = AuthWorker(
                                                "$email$EMAIL_POSTFIX",
                                                pass,
                                                FirebaseAuth.getInstance(app),
                                                accUidObservable,
                                                accInitInProcess
                                        )
                                    else
                                        accAuthWorker = AuthWorker(
                                                "$email$EMAIL_POSTFIX",
                                                pass,
                                                FirebaseAuth.getInstance(FirebaseApp.initializeApp(context, options, ACC)),
                                                accUidObservable,
                                                accInitInProcess
                                        )
                                    // The flag stays set here; the worker's sendNotify releases it
                                    // when the sign-in completes.
                                    accAuthWorker?.run()
                                } else
                                    accInitInProcess.set(false)
                            } catch (e: Throwable) {
                                accInitInProcess.set(false)
                            }
                        } else
                            accInitInProcess.set(false)
                    } else
                        accInitInProcess.set(false)
                } else
                    accInitInProcess.set(false)
            } else
                accInitInProcess.set(false)
        }
    }

    fun runLoginAppWorker() {
        // run returns Unit, so the elvis branch only runs when the worker is null, and then it
        // just releases the claimed flag.
        if (!appInitInProcess.getAndSet(true))
            appAuthWorker?.run() ?: appInitInProcess.set(false)
    }

    fun runLoginAccWorker() {
        if (!accInitInProcess.getAndSet(true))
            accAuthWorker?.run() ?: accInitInProcess.set(false)
    }

    /**
     * Calls init first, so sign-in starts or is retried, but does not wait for it before returning
     * the named app's root reference.
     */
    fun getDatabase(context: Context, name: String): DatabaseReference {
        init(context)
        return FirebaseDatabase
                .getInstance(FirebaseApp.getInstance(name))
                .reference
    }

    fun reconnect() {
        reconnect(APP)
        reconnect(ACC)
    }

    /**
     * goOffline followed by goOnline reopens the connection, and the one-shot read of the version
     * child issues a request on it. Any failure, for example an app name not yet initialized, is
     * swallowed.
     */
    private fun reconnect(name: String) {
        try {
            val database = FirebaseDatabase
                    .getInstance(FirebaseApp.getInstance(name))
            database.goOffline()
            database.goOnline()
            database.reference.child("version").addListenerForSingleValueEvent(EmptyValueEventListener())
        } catch (ignore: Throwable) {
            // best effort: the app may not be initialized yet
        }
    }

    /**
     * Holds one set of credentials; the subject and flag are FirebaseHelper's shared ones, so the
     * result and the busy state reach whoever started the attempt.
     */
    internal class AuthWorker(
            val email: String,
            val password: String,
            val auth: FirebaseAuth,
            val subject: BehaviorSubject<String>,
            val initFlag: AtomicBoolean
    ) {

        fun run() {
            // Every branch of this listener ends in sendNotify, directly or after a delay, so
            // initFlag is always released once the task completes.
            auth.signInWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Log.d(FirebaseHelper::class.java.name, "signIn:success")
                    val uid = auth.uid
                    if (uid != null) {
                        sendNotify(uid)
                    } else {
                        Toast.makeText(auth.app.applicationContext, "Получен некорректный токен авторизации.", Toast.LENGTH_LONG)
                                .show()
                        sendNotify("")
                    }
                } else {
                    val exception = task.exception
                    Log.w(FirebaseHelper::class.java.name, "signIn:failure", exception)
                    // Network failures publish the empty uid only after 10 seconds; the flag stays
                    // set for that time, so runLogin calls in that window start nothing.
                    if (exception is FirebaseNetworkException) {
                        doAsync {
                            Thread.sleep(10000)
                            onComplete {
                                sendNotify("")
                            }
                        }
                    } else {
                        if (exception is FirebaseAuthException) {
                            Log.w(FirebaseHelper::class.java.name, "signIn:failure", task.exception)
                            // A missing user is registered with the same credentials, so the first
                            // sign-in for a wallet creates its account; success then publishes the
                            // new uid just as a sign-in would.
                            if (exception.errorCode == "ERROR_USER_NOT_FOUND") {
                                auth.createUserWithEmailAndPassword(email, password).addOnCompleteListener { rTask ->
                                    if (rTask.isSuccessful) {
                                        Log.d(FirebaseHelper::class.java.name, "register:success")
                                        val uid = auth.uid
                                        if (uid != null) {
                                            sendNotify(uid)
                                        } else {
                                            sendNotify("")
                                            Toast.makeText(auth.app.applicationContext, "Получен некорректный токен авторизации.", Toast.LENGTH_LONG)
                                                    .show()
                                        }
                                    } else {
                                        sendNotify("")
                                        Log.e(FirebaseHelper::class.java.name, "register:failure", rTask.exception)
                                        Toast.makeText(auth.app.applicationContext, "Ошибка авторизации: ${rTask.exception?.message}", Toast.LENGTH_LONG)
                                                .show()

                                    }
                                }
                            } else {
                                sendNotify("")
                                Toast.makeText(auth.app.applicationContext, "Ошибка авторизации: ${exception.errorCode}", Toast.LENGTH_LONG)
                                        .show()
                            }
                        } else {
                            sendNotify("")
                            Toast.makeText(auth.app.applicationContext, "Ошибка: ${exception?.message}", Toast.LENGTH_LONG)
                                    .show()
                        }
                    }
                }
            }
        }

        /**
         * Clears the flag before emitting, so a subscriber that reacts to an empty uid by calling
         * runLoginAppWorker or runLoginAccWorker can start a new attempt immediately.
         */
        internal fun sendNotify(uid: String) {
            initFlag.set(false)
            subject.onNext(uid)
        }

    }
}
