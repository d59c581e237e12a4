package io.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class ActiveSubscriptionDescViewModel : ViewModel() {
    val description by lazy { MutableLiveData<String>() }
}
