package io.velvitor.messenger.service

import android.arch.lifecycle.MutableLiveData

object FirebaseConnectionState {

    val appConnection by lazy { MutableLiveData<Boolean>() }
    val accConnection by lazy { MutableLiveData<Boolean>() }
    val error by lazy { MutableLiveData<String>() }
}
