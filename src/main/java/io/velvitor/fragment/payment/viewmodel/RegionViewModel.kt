/*
 * Holds a lazily created LiveData carrying the region as a string.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class RegionViewModel: ViewModel() {
    val region by lazy { MutableLiveData<String>() }
}
