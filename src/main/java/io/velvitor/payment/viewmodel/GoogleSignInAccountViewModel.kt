package io.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.google.android.gms.auth.api.signin.GoogleSignInAccount

class GoogleSignInAccountViewModel : ViewModel() {

    val account: MutableLiveData<GoogleSignInAccount> by lazy {
        MutableLiveData<GoogleSignInAccount>()
    }
}
