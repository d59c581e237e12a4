/*
 * Exposes a Google sign-in account and an X509 certificate as LiveData, each created on first
 * access by a null check rather than by lazy.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

import java.security.cert.X509Certificate

class GoogleSignInResultViewModel : ViewModel() {
    // Created on first access
    private var acc: MutableLiveData<GoogleSignInAccount>? = null
    val account: MutableLiveData<GoogleSignInAccount>
        get() {
            if (acc == null) {
                acc = MutableLiveData()
            }
            // acc is non-null here because the branch above has just assigned it if it was
            // missing.
            return acc!!
        }


    private var cert: MutableLiveData<X509Certificate>? = null
    /**
     * Same first-access pattern as account, but reached through a function, so callers use
     * getCert() rather than a property.
     */
    fun getCert(): MutableLiveData<X509Certificate> {
            if (cert == null)
                cert = MutableLiveData()
            return cert!!
    }
}
