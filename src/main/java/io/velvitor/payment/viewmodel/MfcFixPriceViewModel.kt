/*
 * Holds a price Value in LiveData, created lazily and empty until something posts to it.
 */
package io.velvitor.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.mfcoin.core.coins.Value

class MfcFixPriceViewModel : ViewModel() {

    val price: MutableLiveData<Value> by lazy {
        MutableLiveData<Value>()
    }
}
