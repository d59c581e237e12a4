package io.velvitor.messenger.service

import androidx.lifecycle.MutableLiveData

object FirebaseConnectionState {

    val appConnection by lazy { MutableLiveData<Boolean>() }
    val accConnection by lazy { MutableLiveData<Boolean>() }
    val error by lazy { MutableLiveData<String>() }
}
