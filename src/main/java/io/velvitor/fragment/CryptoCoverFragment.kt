/*
 * Shows the status of a crypto cover: its expiry dates, profit and expected profit, or a message
 * panel when cover is not enabled. Values flow through an activity-scoped CryptoCoverViewModel,
 * whose LiveData observers write formatted text into the labels. On view creation, the cached
 * CryptoCover from CryptoCoverDatabaseHolder seeds the view model and picks which panel is
 * visible. A pull-to-refresh fetches fresh data over FirebaseTransportService, updates the same
 * view model and writes the result back to the cache.
 */
package io.velvitor.fragment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value

import io.velvitor.AboutActivity
import io.velvitor.R
import io.velvitor.fragment.payment.viewmodel.CryptoCoverViewModel
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.CryptoCoverData

import java.text.DateFormat
import java.util.Date

class CryptoCoverFragment: Fragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required for onCreateOptionsMenu and onOptionsItemSelected below to be called for this
        // fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_crypto_cover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Lets links in the description text respond to taps.
        requireView().findViewById<TextView>(R.id.description)?.movementMethod = LinkMovementMethod.getInstance()

        activity?.let {

            // Scoped to the activity, so the values outlive a recreated fragment and this is the
            // same instance that updateCoverData writes to.
            val coverViewModel = ViewModelProviders.of(it).get(CryptoCoverViewModel::class.java)
            coverViewModel.coverExpiredDate.observe(this, Observer {
                // A null date clears the label. The cache and refresh paths below never post null
                // here, since they turn a missing timestamp into Date(0).
                if (it == null) {
                    requireView().findViewById<TextView>(R.id.crypto_cover_expired)?.text = ""
                } else {
                    requireView().findViewById<TextView>(R.id.crypto_cover_expired)?.text = dateFormat.format(it)
                }
            })
            coverViewModel.periodExpiredDate.observe(this, Observer {
                if (it == null) {
                    requireView().findViewById<TextView>(R.id.crypto_cover_period_expired)?.text = ""
                } else {
                    requireView().findViewById<TextView>(R.id.crypto_cover_period_expired)?.text = dateFormat.format(it)
                }
            })
            coverViewModel.profit.observe(this, Observer {
                it ?: return@Observer
                // Wraps the raw amount as a value of the MfcoinMain coin so toFriendlyString can
                // format it for display.
                val mfcoin = Value.valueOf(MfcoinMain.get(), it)
                requireView().findViewById<TextView>(R.id.crypto_cover_profit)?.text = mfcoin.toFriendlyString()
            })
            coverViewModel.expectedProfit.observe(this, Observer {
                it ?: return@Observer
                val mfcoin = Value.valueOf(MfcoinMain.get(), it)
                requireView().findViewById<TextView>(R.id.crypto_cover_exp_profit)?.text = mfcoin.toFriendlyString()
            })

            // Loads the cached cover record. A null result changes neither panel, a disabled
            // record shows the message panel, and an enabled one fills the view model and shows
            // the info panel.
            CryptoCoverDatabaseHolder.get(it, object : CryptoCoverDatabaseHolder.IDataListener {
                override fun onResult(data: CryptoCover?) {
                    if (data != null) {
                        if (data.enabled) {

                            coverViewModel.currency.value = data.currency
                            coverViewModel.enabled.value = data.enabled
                            // A missing timestamp becomes Date(0), the epoch, so the label shows
                            // the epoch formatted in the local time zone rather than going blank.
                            coverViewModel.coverExpiredDate.value =  Date(data.coverExpiredDate?:0)
                            coverViewModel.periodExpiredDate.value =  Date(data.periodExpiredDate?:0)
                            coverViewModel.profit.value = data.profit
                            coverViewModel.expectedProfit.value = data.expectedProfit

                            // Uses the nullable view because the result may arrive after the view
                            // has been destroyed.
                            view?.findViewById<LinearLayout>(R.id.home_crypto_message)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.home_crypto_info)?.visibility = View.VISIBLE
                        } else {
                            view?.findViewById<LinearLayout>(R.id.home_crypto_message)?.visibility = View.VISIBLE
                            view?.findViewById<LinearLayout>(R.id.home_crypto_info)?.visibility = View.GONE
                        }
                    }
                }
            })
        }

        // Pull-to-refresh; updateCoverData is what clears the spinner.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipe)?.setOnRefreshListener {
            updateCoverData()
        }
    }

    /**
     * Runs two chained async calls: PKIService supplies a public key, which
     * FirebaseTransportService uses to request fresh cover data. The success path copies every
     * field into the view model, including rateFix and rate, which the cache path never sets, and
     * then persists the record. Both error callbacks only stop the spinner, so the old values stay
     * on screen.
     */
    private fun updateCoverData() {

        activity?.let { activity ->

            PKIService.getPublicKey(activity,
                    object : PublicKeyReceiver.Callback {
                        override fun onSuccess(publicKey: String) {

                            FirebaseTransportService.requestCryptoCoverData(activity,
                                    publicKey,
                                    object : TransportService.DataCallbackAsync<CryptoCoverData?> {
                                        override fun onError(message: String) {
                                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
                                        }

                                        override fun onDataReceived(data: CryptoCoverData?) {
                                            val coverViewModel = ViewModelProviders.of(activity).get(CryptoCoverViewModel::class.java)
                                            // Null data posts null to every field except the two
                                            // dates, which become Date(0). The profit observers
                                            // ignore null, so those labels keep their previous
                                            // text.
                                            coverViewModel.enabled.value = data?.enabled
                                            coverViewModel.currency.value = data?.currency
                                            coverViewModel.coverExpiredDate.value = Date(data?.coverExpiredDate ?: 0)
                                            coverViewModel.periodExpiredDate.value = Date(data?.periodExpiredDate ?: 0)
                                            coverViewModel.rateFix.value = data?.rateFix
                                            coverViewModel.rate.value = data?.rate
                                            coverViewModel.profit.value = data?.profit
                                            coverViewModel.expectedProfit.value  = data?.expectedProfit

                                            // Only a non-null response overwrites the cached
                                            // record read at the next view creation.
                                            data?.let {
                                                CryptoCoverDatabaseHolder.set(it.cryptoCover, activity)
                                            }

                                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
                                        }
                                    }
                            )
                        }

                        override fun onError(error: String) {
                            view?.findViewById<SwipeRefreshLayout>(R.id.swipe)?.isRefreshing = false
                        }

                    }
            )
        }
    }

    /**
     * Adds the About entry to the host's options menu.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        inflater.inflate(R.menu.mfc_home_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == R.id.action_about -> {
                startActivity(Intent(activity, AboutActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    companion object {
        /**
         * Short date and time in the default locale captured at class initialisation. It is shared
         * across instances and used only from LiveData observers on the main thread.
         */
        private val dateFormat =  DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }
}
