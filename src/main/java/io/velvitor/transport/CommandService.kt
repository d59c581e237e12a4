/*
 * Holds a single process-wide Boolean LiveData that any component can post to or observe.
 */
package io.velvitor.transport

import androidx.lifecycle.MutableLiveData

object CommandService {

    val showSubscriptionListener = MutableLiveData<Boolean>()
}
