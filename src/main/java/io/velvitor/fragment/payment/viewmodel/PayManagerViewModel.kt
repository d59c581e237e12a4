package io.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class PayManagerViewModel : ViewModel() {
    val operationInProgress by lazy { MutableLiveData<Boolean>() }
}
