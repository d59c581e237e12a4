/*
 * Holds two lazily created string LiveData fields, one for a work mode and one for an expiry date
 * kept as text.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class WorkModeViewModel: ViewModel() {
    val workMode by lazy { MutableLiveData<String>() }
    val expiredDate by lazy { MutableLiveData<String>() }
}
