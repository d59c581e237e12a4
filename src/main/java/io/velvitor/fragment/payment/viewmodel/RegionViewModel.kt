package io.velvitor.fragment.payment.viewmodel

import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.ViewModel

class RegionViewModel: ViewModel() {
    val region by lazy { MutableLiveData<String>() }
}
