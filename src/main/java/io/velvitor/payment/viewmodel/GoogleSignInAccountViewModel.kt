/*
 * Holds the signed-in Google account in LiveData for observers sharing this ViewModel; it starts
 * with no value.
 */
package io.velvitor.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class GoogleSignInAccountViewModel : ViewModel() {

    val account: MutableLiveData<GoogleSignInAccount> by lazy {
        MutableLiveData<GoogleSignInAccount>()
    }
}
