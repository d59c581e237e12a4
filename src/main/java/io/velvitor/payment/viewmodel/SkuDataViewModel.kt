/*
 * Keeps three separate LiveData maps of ProductHelper SkuData keyed by string, each created lazily
 * and empty until set, so observers of one map never see values posted to another.
 */
package io.velvitor.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import io.velvitor.payment.ProductHelper

class SkuDataViewModel : ViewModel() {

    val skuDataPayPlay: MutableLiveData<Map<String, ProductHelper.Companion.SkuData>> by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
    val skuDataCoin: MutableLiveData<Map<String, ProductHelper.Companion.SkuData>> by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
    val skuDataCover: MutableLiveData<Map<String, ProductHelper.Companion.SkuData>> by lazy {
        MutableLiveData<Map<String, ProductHelper.Companion.SkuData>>()
    }
}
