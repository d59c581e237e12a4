/*
 * Shows the user's current subscription: its name, start and expiry dates, and a pay button when
 * expiry is close. When the view is created, a background task reads the first cached subscription
 * row. If there is none, it fetches a certificate, takes a product id from its subject name, looks
 * that product up through BillingManager, caches the match and fills the screen. The stored cover
 * record decides whether the pay button is wired up and shown. A hidden cancel option appears once
 * the title has been tapped enough times.
 */
package io.velvitor.fragment.payment

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import io.velvitor.R
import io.velvitor.billing.BillingManager
import io.velvitor.billing.PurchaseData
import io.velvitor.navigation.NavigationState
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.PurchaseType
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.persistence.room.entity.SubscriptionInfo
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.SubCertReceiver
import java.security.cert.X509Certificate
import java.text.DateFormat
import java.util.Date
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class SubscriptionInfoFragment : Fragment() {

    /**
     * Counts title taps up to 4. It lives as long as the fragment instance, so taps made across
     * several visits to the title add up.
     */
    private var titleClickCount:Int = 0
    internal lateinit var uiEvent: IPayPlayUiEvent

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_payment_subscription_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Requires the host activity to implement IPayPlayUiEvent. Any other host makes this cast
        // throw.
        this.uiEvent = this.activity as IPayPlayUiEvent

        requireView().findViewById<Button>(R.id.btnCancelSubscription)?.setOnClickListener(CancelSubscriptionClickListener(this));

        this.context?.let { context ->
            this.doAsync {
                // Runs on the doAsync background thread, because Room queries are not run on the
                // main thread. Only the first stored row is used, even if several exist.
                val subInfo = CryptoCoverDatabaseHolder.getDatabase(context).subscriptionInfoDao().getAll().firstOrNull()

                if (subInfo == null) {
                    PKIService.getSubCert(context, object: SubCertReceiver.Callback {
                        override fun onSuccess(certificate: X509Certificate?) {
                            certificate?.let {
                                // strips the leading "CN=" from the subject name
                                val commonName = certificate.subjectX500Principal?.let {
                                    it.name?.let {
                                        name -> name.substring(3)
                                    }
                                }

                                // productId keeps the whole stripped name. Only the part after its
                                // first colon is sent to billing. For example, a name "a:b"
                                // queries "b". The full "a:b" is what gets cached.
                                commonName?.let { productId ->
                                    onComplete {
                                        val billingManager = BillingManager(this@SubscriptionInfoFragment.context, NoOpPurchasesUpdatedListener)

                                        billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP,
                                                listOf(productId.substringAfter(":")),
                                                object: BillingManager.ICompleteListener<List<PurchaseData>> {
                                                    override fun onComplete(result: List<PurchaseData>) {
                                                        result.firstOrNull {
                                                            // Matches by containment, so the first returned
                                                            // product whose id occurs anywhere in the full name
                                                            // is chosen.
                                                            productId.contains(it.productId)
                                                        }?.let {
                                                            doAsync {
                                                                this@SubscriptionInfoFragment.context?.let { ctx ->
                                                                    CryptoCoverDatabaseHolder.getDatabase(ctx)
                                                                            .subscriptionInfoDao()
                                                                            .insert(SubscriptionInfo(productId, it.description, certificate.notBefore.time, certificate.notAfter.time));
                                                                }
                                                            }
                                                            updateUi(it.description, certificate.notAfter, certificate.notBefore)
                                                        } ?: {
                                                            // Checks that the fragment is still attached before
                                                            // it reads a string resource, because the billing
                                                            // reply can arrive after the user has left.
                                                            if (this@SubscriptionInfoFragment.isAdded) {
                                                                this@SubscriptionInfoFragment.context?.let {
                                                                    updateUi(it.getString(R.string.subscription_info), certificate.notAfter, certificate.notBefore)
                                                                }
                                                            }
                                                        }()
                                                    }

                                                    override fun onError(message: String) {

                                                    }
                                                })
                                    }
                                }
                            }
                        }

                        override fun onError(error: String) {
                        }

                    })
                }
                onComplete {
                    subInfo?.let {
                        // A missing date becomes Date(0), the start of the epoch. A null expiry
                        // therefore counts as past and falls into the pay-button branch of
                        // updateUi.
                        updateUi(subInfo.name, Date(subInfo.expiredDate ?: 0), Date(subInfo.activationDate ?: 0))
                    }
                }
            }
        }

        this.activity?.let { activity ->
            CryptoCoverDatabaseHolder.get(activity, object: CryptoCoverDatabaseHolder.IDataListener {
                override fun onResult(data: CryptoCover?) {
                    data?.apply {
                        // Wires the pay button only for an enabled cover. Otherwise the button
                        // keeps whatever listener the layout gives it.
                        if (data.enabled) {
                            this@SubscriptionInfoFragment.requireView().findViewById<Button>(R.id.btnPay)?.setOnClickListener(object: View.OnClickListener {
                                // Sends the cover's id and the localized period label to the
                                // activity as a cover-period order.
                                override fun onClick(view: View) {
                                    (activity as IPayPlayUiEvent).onCreateOrderRequest(
                                            BillingClient.SkuType.INAPP,
                                            data.id,
                                            this@SubscriptionInfoFragment.getString(R.string.cover_period_payment),
                                            PurchaseType.COVER_PERIOD,
                                            0,
                                            "MFC",
                                            true)
                                }
                            })
                        }
                    }
                }

            })
        }

        // Both cancel views start hidden on every view creation, whatever titleClickCount already
        // holds.
        requireView().findViewById<FrameLayout>(R.id.frameLayout4)?.visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnCancelSubscription)?.visibility = View.GONE

        // repeated taps on the title reveal the cancel subscription option
        requireView().findViewById<TextView>(R.id.main_home_title)?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                // The first four taps raise the count from 0 to 4. The fifth tap and every tap
                // after it show the cancel views.
                if (titleClickCount >= 4) {
                    requireView().findViewById<FrameLayout>(R.id.frameLayout4)?.visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.btnCancelSubscription)?.visibility = View.VISIBLE
                } else {
                    ++titleClickCount
                }
            }
        })
    }

    /**
     * Shows the pay button for an enabled cover and hides it for a disabled one. When no cover
     * record exists, the button's visibility stays unchanged.
     */
    private fun checkCryptoCover(context: Context) {
        CryptoCoverDatabaseHolder.get(context, object: CryptoCoverDatabaseHolder.IDataListener{
            override fun onResult(data: CryptoCover?) {
                data?.let {
                    if (data.enabled) {
                        requireView().findViewById<Button>(R.id.btnPay)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<Button>(R.id.btnPay)?.visibility = View.GONE
                    }
                }
            }
        })
    }


    /**
     * Expiry comes before start in the parameter order. Callers pass notAfter and then notBefore.
     */
    private fun updateUi(description: String, toDate: Date, fromDate: Date) {
        requireView().findViewById<TextView>(R.id.main_home_title)?.text = description
        requireView().findViewById<TextView>(R.id.subPayDate)?.text = dateFormat.format(fromDate)
        requireView().findViewById<TextView>(R.id.subExpireDate)?.text = dateFormat.format(toDate)

        // payment is offered only within the last three days before expiry
        if (toDate.time - (3 * 24 * 60 * 60000) < System.currentTimeMillis()) {
            this@SubscriptionInfoFragment.context?.let {
                checkCryptoCover(it)
            }

        } else {
            // Outside the window, the button is hidden whatever state the cover is in.
            requireView().findViewById<Button>(R.id.btnPay)?.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        // Records that the payment screen is active each time the fragment returns to the
        // foreground.
        NavigationState.putState(NavigationState.State.PAYMENT)
        this.activity?.apply {
            this.title = this@SubscriptionInfoFragment.getString(R.string.velvitor_vnn_subscription)
        }
    }

    companion object {
        /**
         * A single formatter shared by every instance. It uses short date and short time in the
         * default locale from when the class was loaded.
         */
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }
}
