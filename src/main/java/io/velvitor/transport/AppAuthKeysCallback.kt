/*
 * Turns a received key pair into sign-in credentials for the Firebase app named "application" and
 * starts signing in. The private key's DH.getSha256 result becomes the password, and the public
 * key's result becomes the local part of the email. Either way an AuthWorker sharing
 * FirebaseHelper's uid observable and init flag is stored on FirebaseHelper and run, then old
 * requests are deleted. Key errors only show a long toast.
 */
package io.velvitor.transport

import android.content.Context
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import io.velvitor.security.crypto.DH
import io.velvitor.security.service.receiver.KeysReceiver

class AppAuthKeysCallback(private val context: Context, private val options: FirebaseOptions) : KeysReceiver.Callback {
    override fun onSuccess(publicKey: ByteArray, privateKey: ByteArray) {

        val password = DH.getSha256(privateKey)
        val email = "${DH.getSha256(publicKey)}@users.example"

        // Reuse the already initialized "application" app, otherwise create it
        val firebaseApp = FirebaseApp.getApps(context).firstOrNull { it.name == "application" }
        // Creating the app again under the same name would fail, so an existing instance is always
        // reused first.
        if(firebaseApp != null) {
            FirebaseHelper.appAuthWorker = FirebaseHelper.AuthWorker(email, password, FirebaseAuth.getInstance(firebaseApp),
                    FirebaseHelper.appUidObservable, FirebaseHelper.appInitInProcess)
        } else {
            FirebaseHelper.appAuthWorker = FirebaseHelper.AuthWorker(email, password,
                    FirebaseAuth.getInstance(
                            FirebaseApp.initializeApp(context, options, "application")
                    ), FirebaseHelper.appUidObservable, FirebaseHelper.appInitInProcess)
        }
        // Runs only after the worker is assigned; deleteOldRequests is called right after sign-in
        // starts, without waiting for it to finish.
        FirebaseHelper.appAuthWorker?.run()
        FirebaseTransportService.deleteOldRequests(context)
    }

    override fun onError(error: String) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show()
    }
}
