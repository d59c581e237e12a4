package io.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class WorkModeViewModel: ViewModel() {
    val workMode by lazy { MutableLiveData<String>() }
    val expiredDate by lazy { MutableLiveData<String>() }
}
