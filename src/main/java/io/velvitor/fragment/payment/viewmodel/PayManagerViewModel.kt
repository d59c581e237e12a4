/*
 * Holds a lazily created Boolean LiveData that tells observers whether an operation is in
 * progress.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PayManagerViewModel : ViewModel() {
    val operationInProgress by lazy { MutableLiveData<Boolean>() }
}
