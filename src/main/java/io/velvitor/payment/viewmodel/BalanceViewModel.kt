package io.velvitor.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

import com.mfcoin.core.coins.Value

class BalanceViewModel : ViewModel() {

    val balance: MutableLiveData<Value> by lazy {
        MutableLiveData<Value>()
    }
}
