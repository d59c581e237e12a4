/*
 * Groups LiveData fields for rates, profit figures, expiry dates, an enabled flag and a currency
 * string, each created lazily on first access.
 */
package io.velvitor.fragment.payment.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import java.util.Date

class CryptoCoverViewModel : ViewModel() {
    val rate by lazy { MutableLiveData<Long>() }
    val rateFix by lazy { MutableLiveData<Long>() }
    /**
     * The JVM getter is renamed to profitData so it does not clash with the explicit getProfit
     * below; both return the same LiveData.
     */
    @get:JvmName("profitData")
    val profit by lazy { MutableLiveData<Long>() }
    fun getProfit() = profit
    val expectedProfit by lazy { MutableLiveData<Long>() }
    val coverExpiredDate by lazy { MutableLiveData<Date>() }
    val periodExpiredDate by lazy { MutableLiveData<Date>() }
    val enabled by lazy { MutableLiveData<Boolean>() }
    val currency by lazy { MutableLiveData<String>() }
}
