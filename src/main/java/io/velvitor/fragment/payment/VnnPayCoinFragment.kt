/*
 * Shows coin products in a list and lets the user buy one. onViewCreated casts the host activity
 * to IPayPlayUiEvent and builds an adapter whose footer depends on screen orientation. It then
 * observes three activity-scoped view models: SKU data fills the list and switches the spinners,
 * the pay manager's in-progress flag hides the purchase spinner, and the balance fills a text
 * view. onResume asks the activity to load coin products. Each buy button shows the spinner and
 * starts a purchase flow through the activity.
 */
package io.velvitor.fragment.payment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import io.velvitor.R
import io.velvitor.fragment.payment.viewmodel.PayManagerViewModel
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.ProductHelper
import io.velvitor.payment.PurchaseType
import io.velvitor.payment.viewmodel.BalanceViewModel
import io.velvitor.payment.viewmodel.SkuDataViewModel
import io.velvitor.transport.FirebaseTransportService

class VnnPayCoinFragment : Fragment() {

    /**
     * Assigned only in onViewCreated when an activity is attached. onResume reads it, so it must
     * be set first or the lateinit access throws.
     */
    private lateinit var uiEvent: IPayPlayUiEvent

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_payment_coin, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // All setup is skipped without an activity. The cast throws ClassCastException if the host
        // does not implement IPayPlayUiEvent.
        activity?.let { act ->

            uiEvent = act as IPayPlayUiEvent

            // Both branches add a header. Landscape passes (true, true), adding a footer and
            // hiding linearlayout_bottom. Portrait passes (true, false) and keeps
            // linearlayout_bottom visible.
            val adapter = when (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                true -> {
                    requireView().findViewById<View>(R.id.linearlayout_bottom).visibility =
                            View.GONE
                    SubscriptionsAdapter(uiEvent,
                            requireView().findViewById(R.id.progress_bar), true, true)
                }
                false -> {
                    requireView().findViewById<View>(R.id.linearlayout_bottom).visibility =
                            View.VISIBLE
                    SubscriptionsAdapter(uiEvent,
                            requireView().findViewById(R.id.progress_bar), true, false)
                }
            }

            requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions)
                    .adapter = adapter

            // The view models are fetched with the activity as scope, so every caller using that
            // activity gets the same instance. The observers use the fragment as lifecycle owner.
            ViewModelProviders.of(act).get(SkuDataViewModel::class.java).skuDataCoin.observe(this,
                    Observer { data ->
                        if (!data.isNullOrEmpty()) {
                            // For non-empty data, the map's values become the list in the map's
                            // iteration order. progress_bar turns INVISIBLE, keeping its space,
                            // and progress_bar_payment turns GONE.
                            requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions).run {
                                (this.adapter as SubscriptionsAdapter).setData(data.values.toList())
                            }
                            requireView().findViewById<ProgressBar>(R.id.progress_bar).run {
                                visibility = View.INVISIBLE
                            }

                            requireView().findViewById<ProgressBar>(R.id.progress_bar_payment).run {
                                visibility = View.GONE
                            }

                        } else {
                            // Null or empty data clears the list and shows progress_bar_payment.
                            // progress_bar keeps whatever visibility it had.
                            requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions).run {
                                (this.adapter as SubscriptionsAdapter).setData(listOf())
                            }

                            requireView().findViewById<ProgressBar>(R.id.progress_bar_payment).run {
                                visibility = View.VISIBLE
                            }
                        }
                    })
            // Only an explicit false hides progress_bar. True or null leave it as it is, so a
            // spinner shown by a buy button stays up until this flag becomes false.
            ViewModelProviders.of(act).get(PayManagerViewModel::class.java).operationInProgress.observe(this, Observer { inProgress ->
                if (inProgress == false) {
                    requireView().findViewById<ProgressBar>(R.id.progress_bar).run {
                        visibility = View.INVISIBLE
                    }
                }
            })

            // A null balance sets the text to null, which a TextView shows as empty.
            ViewModelProviders.of(act).get(BalanceViewModel::class.java).balance.observe(this, Observer { data ->
                requireView().findViewById<TextView>(R.id.balance).text = data?.toFriendlyString()
            })

        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coin products are requested again each time the fragment comes
        // back to the foreground.
        uiEvent.onLoadProductEvent(FirebaseTransportService.ProductType.COIN)
    }

    /**
     * Binds SKU data to buy buttons. The header and footer flags go to HFRecyclerView, and the
     * get*View overrides below supply the holder for each kind.
     */
    class SubscriptionsAdapter(private val uiEvent: IPayPlayUiEvent,
                               private val progressBar: ProgressBar,
                               withHeader: Boolean, withFooter: Boolean)
        : HFRecyclerView<ProductHelper.Companion.SkuData>(withHeader, withFooter) {

        /**
         * Header and footer holders show fixed layouts, so only item holders receive data.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is ViewHolder.HeaderViewHolder) {
                // Header has nothing to bind
            } else if (holder is ViewHolder.ItemViewHolder) {
                holder.bind(getItem(position), holder.itemView, uiEvent, progressBar)
            } else holder is ViewHolder.FooterViewHolder
        }

        override fun getItemView(inflater: LayoutInflater,
                                 parent: ViewGroup): RecyclerView.ViewHolder {
            return ViewHolder.ItemViewHolder(inflater.inflate(R.layout.sku_subscription, parent, false))
        }

        override fun getHeaderView(inflater: LayoutInflater,
                                   parent: ViewGroup): RecyclerView.ViewHolder {
            return ViewHolder.HeaderViewHolder(inflater
                    .inflate(R.layout.mfc_coin_payment_header, parent, false))
        }

        override fun getFooterView(inflater: LayoutInflater,
                                   parent: ViewGroup): RecyclerView.ViewHolder {
            return ViewHolder.FooterViewHolder(inflater.inflate(R.layout.mfc_payment_footer, parent, false))
        }

        /**
         * Sealed, so the holder kinds are limited to item, header and footer.
         */
        sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

            class ItemViewHolder(view: View) : ViewHolder(view) {

                private var buttonBuy: Button = view.findViewById(R.id.button_buy_subscription)

                fun bind(data: ProductHelper.Companion.SkuData,
                         view: View,
                         uiEvent: IPayPlayUiEvent,
                         progressBar: ProgressBar
                ) {
                    // The caption is the product's display title. The click listener is replaced
                    // on every bind, so a recycled holder buys the product it currently shows.
                    buttonBuy.text = data.productDetail.displayTitle
                    buttonBuy.setOnClickListener {
                        // This is the fragment's progress_bar. The operationInProgress observer
                        // hides it again once the flag turns false.
                        progressBar.visibility = View.VISIBLE
                        with(data.productDetail) {
                            // Passes the product's type code, id and title, tagged
                            // PurchaseType.MFC, to the activity's purchase handler.
                            uiEvent.onStartPurchaseFlowEvent(
                                    type.code,
                                    productId,
                                    displayTitle,
                                    PurchaseType.MFC
                            )
                        }
                    }
                }
            }

            class HeaderViewHolder(view: View) : ViewHolder(view)

            class FooterViewHolder(view: View) : ViewHolder(view)
        }
    }
}
