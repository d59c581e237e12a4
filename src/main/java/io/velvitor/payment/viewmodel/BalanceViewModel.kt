/*
 * Holds a balance Value in LiveData, created on first access and kept across configuration
 * changes.
 */
package io.velvitor.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mfcoin.core.coins.Value

class BalanceViewModel : ViewModel() {

    val balance: MutableLiveData<Value> by lazy {
        MutableLiveData<Value>()
    }
}
