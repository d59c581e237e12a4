/*
 * Holds one lazily created LiveData with a description string, scoped to a ViewModel.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class ActiveSubscriptionDescViewModel : ViewModel() {
    val description by lazy { MutableLiveData<String>() }
}
