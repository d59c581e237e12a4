/*
 * Shows the Google Play subscription list for the payment screen and starts a purchase when an
 * item's buy button is pressed. When the view is created, the fragment takes its host activity as
 * the IPayPlayUiEvent sink. It builds an adapter whose layout depends on orientation and observes
 * two activity-scoped view models. SKU data fills the list, and operationInProgress hides the
 * spinner that a buy click shows. Each onResume asks the activity to load STORE products, and the
 * observer then refreshes the list. A shared command listener can swap in the subscription info
 * screen in simple mode.
 */
package io.velvitor.fragment.payment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.payment.viewmodel.PayManagerViewModel
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.ProductHelper
import io.velvitor.payment.PurchaseType
import io.velvitor.payment.viewmodel.SkuDataViewModel
import io.velvitor.transport.CommandService
import io.velvitor.transport.FirebaseTransportService

class VnnPayPlayFragment : Fragment() {

    /**
     * Set only in onViewCreated when an activity is attached; onResume reads it, so it must be
     * initialised by then.
     */
    private lateinit var uiEvent : IPayPlayUiEvent

    override
    fun
    onCreateView(
        inflater : LayoutInflater,
        container : ViewGroup?,
        savedInstanceState : Bundle?
    ) : View? = inflater.inflate(R.layout.mfc_fragment_payment_play, container, false)

    override
    fun
    onViewCreated(
        view : View,
        savedInstanceState : Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        val coverInfo = view.findViewById<TextView>(R.id.vnn_pay_cover_info)

        coverInfo?.movementMethod = LinkMovementMethod.getInstance()

        activity?.let {
            // The host activity must implement IPayPlayUiEvent, or this cast throws
            // ClassCastException.
            uiEvent = it as IPayPlayUiEvent

            // Landscape hides the bottom layout and passes true as the fourth adapter flag;
            // portrait shows it and passes false, while the header flag is true in both.
            val adapter =
                if (Configuration.ORIENTATION_LANDSCAPE == resources.configuration.orientation) {
                    requireView().findViewById<View>(R.id.linearlayout_bottom).visibility = View.GONE

                    SubscriptionsAdapter(
                        uiEvent,
                        requireView().findViewById(R.id.progress_bar),
                        true,
                        true
                    )
                } else {
                    requireView().findViewById<View>(R.id.linearlayout_bottom).visibility =
                        View.VISIBLE

                    SubscriptionsAdapter(
                        uiEvent,
                        requireView().findViewById(R.id.progress_bar),
                        true,
                        false
                    )
                }

            requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions)
                .adapter = adapter

            // Both view models come from the activity, so this fragment shares their LiveData with
            // the activity and anything else scoped to it; observing with viewLifecycleOwner stops
            // updates once the view is destroyed.
            ViewModelProviders.of(it)
                .get(SkuDataViewModel::class.java)
                .skuDataPayPlay
                .observe(viewLifecycleOwner, object : Observer<Map<String, ProductHelper.Companion.SkuData>> {
                    override fun onChanged(skuDataMap :
                                           Map<String, ProductHelper.Companion.SkuData>?) {
                        // A null or empty map clears the list and shows the payment spinner as a
                        // waiting state; any data replaces the list with the map's values in map
                        // iteration order and hides both spinners.
                        if (null == skuDataMap || skuDataMap.isEmpty()) {
                            (
                                requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions)
                                    .adapter as SubscriptionsAdapter
                            ).setData(listOf())

                            requireView().findViewById<ProgressBar>(R.id.progress_bar_payment).visibility =
                                View.VISIBLE
                        } else {
                            (
                                requireView().findViewById<RecyclerView>(R.id.recycler_subscriptions)
                                    .adapter as SubscriptionsAdapter
                            ).setData(skuDataMap.values.toList())

                            requireView().findViewById<ProgressBar>(R.id.progress_bar_payment).visibility =
                                View.GONE

                            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                View.GONE
                        }
                    }
                })

            ViewModelProviders.of(it).get(PayManagerViewModel::class.java)
                .operationInProgress
                .observe(viewLifecycleOwner, object : Observer<Boolean> {
                    // Only an explicit false hides the adapter's spinner; true or null leave it as
                    // it is.
                    override fun onChanged(value : Boolean?) {
                        if (value == false)
                            requireView().findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                View.INVISIBLE
                    }
                })
        }

        /**
         * Show the Subscription Info screen when requested, simple mode only.
         */
        CommandService.showSubscriptionListener.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value : Boolean?) {
                // Requires value true and SIMPLE mode, and replaces the content of the grandparent
                // fragment's vnn_content container, two levels up from this fragment.
                if (value == true && ((activity?.application as VelviTorApplication).getMode()
                        == Mode.SIMPLE)) {
                    parentFragment?.parentFragment?.childFragmentManager?.beginTransaction()?.let {
                        it.replace(R.id.vnn_content, SubscriptionInfoFragment())
                        it.commit()
                    }
                }
            }
        })
    }

    override
    fun onResume() {
        super.onResume()

        // Runs on every resume, so the product list is requested again whenever the fragment comes
        // back to the foreground.
        uiEvent.onLoadProductEvent(FirebaseTransportService.ProductType.STORE)
    }

    /**
     * A helper class to inflate and bind views in the RecyclerView.
     */
    class SubscriptionsAdapter(
        private val uiEvent : IPayPlayUiEvent,
        private val progressBar : ProgressBar,
        headerView : Boolean,
        footerView : Boolean
    ) :
        HFRecyclerView<ProductHelper.Companion.SkuData>(
            headerView,
            footerView
        ) {
        /**
         * Being sealed lets onBindViewHolder's when cover the item, header and footer holders.
         */
        sealed class ViewHolder(view : View) : RecyclerView.ViewHolder(view) {

            class ItemViewHolder(view : View) : ViewHolder(view) {
                /**
                 * Looked up once per holder, so each rebind only replaces its label and click
                 * listener.
                 */
                private val buttonBuy : Button = view.findViewById(R.id.button_buy_subscription)

                /**
                 * Render an item in the screen list.
                 *
                 * @param bind the data associated with the SKU whose
                 * selection will trigger the purchase flow.
                 */
                fun bind(
                    bind : ProductHelper.Companion.SkuData,
                    view : View,
                    uiEvent : IPayPlayUiEvent,
                    progressBar : ProgressBar
                ) {
                    // set the button label and a click listener on the purchase button
                    buttonBuy.text =
                        view.context.getString(
                            R.string.purchase,
                            bind.productDetail.displayTitle,
                            bind.productDetail.price
                        )
                    buttonBuy.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view : View?) {
                            // Shown as soon as the buy button is pressed; it is hidden again by
                            // the SKU observer or when operationInProgress turns false.
                            progressBar.visibility = View.VISIBLE

                            bind.productDetail.run {
                                uiEvent.onStartPurchaseFlowEvent(
                                    type.code,
                                    productId,
                                    displayTitle,
                                    PurchaseType.GOOGLE,
                                    priceAmountMicros,
                                    priceCurrencyCode,
                                    bind.purchase?.purchaseToken ?: ""
                                )
                            }
                        }
                    })
                }
            }

            class HeaderViewHolder(view : View) : ViewHolder(view)

            class FooterViewHolder(view : View) : ViewHolder(view)
        }  // end ViewHolder

        /* ktlint-disable max-line-length */
        override
        fun getItemView(inflater : LayoutInflater, parent : ViewGroup) : RecyclerView.ViewHolder =
            ViewHolder.ItemViewHolder(inflater.inflate(R.layout.sku_subscription, parent, false))

        override
        fun getHeaderView(inflater : LayoutInflater, parent : ViewGroup) : RecyclerView.ViewHolder =
            ViewHolder.HeaderViewHolder(
                inflater.inflate(R.layout.mfc_google_play_payment_header, parent, false)
            )

        override
        fun getFooterView(inflater : LayoutInflater, parent : ViewGroup) : RecyclerView.ViewHolder =
            ViewHolder.FooterViewHolder(
                inflater.inflate(R.layout.mfc_payment_footer, parent, false)
            )

        override
        fun onBindViewHolder(holder : RecyclerView.ViewHolder, position : Int) {
            when (holder) {
                is ViewHolder.ItemViewHolder ->
                    holder.run {
                        // Only item holders get data; header and footer holders are left as
                        // inflated.
                        this.bind(getItem(position), holder.itemView, uiEvent, progressBar)
                    }

                is ViewHolder.HeaderViewHolder -> Unit

                is ViewHolder.FooterViewHolder -> Unit
            }
        }
        /* ktlint-enable max-line-length */
    }  // end SubscriptionsAdapter
}
