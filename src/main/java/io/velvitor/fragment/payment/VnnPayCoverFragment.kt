/*
 * Shows a product list for the AGREEMENT product type in a RecyclerView, with a header row for the
 * exchange rate, an item row per product and, in landscape only, a footer row for the balance. The
 * fragment observes four view models scoped to the host activity: products, balance, rate with
 * currency, and purchase progress. Each observer pushes its data into SubscriptionsAdapter.
 * onResume asks the host for products and balance, and reads a stored rate from the database when
 * none is loaded yet. Tapping a buy button shows the shared progress bar, which stays until the
 * operation-in-progress flag turns false.
 */
package io.velvitor.fragment.payment

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import io.velvitor.R
import io.velvitor.fragment.payment.viewmodel.CryptoCoverViewModel
import io.velvitor.fragment.payment.viewmodel.PayManagerViewModel
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.ProductHelper.Companion.SkuData
import io.velvitor.payment.PurchaseType
import io.velvitor.payment.viewmodel.BalanceViewModel
import io.velvitor.payment.viewmodel.SkuDataViewModel
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.transport.FirebaseTransportService

/**
 * The host activity must implement IPayPlayUiEvent, because onViewCreated casts it and onResume
 * calls into it.
 */
class VnnPayCoverFragment : Fragment() {

    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onResume, so onResume can use
     * it.
     */
    private lateinit var uiEvent: IPayPlayUiEvent

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.mfc_fragment_payment_agreement, container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.text_view_declarations)?.apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        val adapter: SubscriptionsAdapter

        // Each view model below is fetched with the activity as owner, so its data is shared with
        // the activity and any other fragment of it; observers use viewLifecycleOwner and are
        // dropped when this view is destroyed.
        activity?.run {
            uiEvent = this as IPayPlayUiEvent

            // In landscape the bottom layout is hidden and the adapter gets a footer row, so the
            // balance appears inside the list. In portrait the bottom layout stays visible and no
            // footer is built.
            adapter = if (Configuration.ORIENTATION_LANDSCAPE == this@VnnPayCoverFragment.resources.configuration.orientation) {
                getView()!!.findViewById<View>(R.id.linearlayout_bottom).visibility = View.GONE
                SubscriptionsAdapter(uiEvent, getView()!!.findViewById(R.id.progress_bar), true, true)
            } else {
                getView()!!.findViewById<View>(R.id.linearlayout_bottom).visibility = View.VISIBLE
                SubscriptionsAdapter(uiEvent, getView()!!.findViewById(R.id.progress_bar), true, false)
            }

            getView()!!.findViewById<RecyclerView>(R.id.recycler_subscriptions).adapter = adapter

            ViewModelProviders.of(this).get(SkuDataViewModel::class.java).skuDataCover.observe(
                viewLifecycleOwner,
                object : Observer<Map<String, SkuData>> {
                    // A null or empty map clears the list and shows the payment progress bar;
                    // otherwise the map's values are shown in its own iteration order.
                    override fun onChanged(skuList: Map<String, SkuData>?) {
                        if (skuList.isNullOrEmpty()) {
                            getView()!!.findViewById<RecyclerView>(R.id.recycler_subscriptions)
                                    .run {
                                        (this.adapter as SubscriptionsAdapter).setData(emptyList())
                                    }
                            // todo визуализации загрузки товаров
                            getView()!!.findViewById<ProgressBar>(R.id.progress_bar_payment).visibility = View.VISIBLE
                        } else {
                            getView()!!.findViewById<RecyclerView>(R.id.recycler_subscriptions)
                                    .run {
                                        (this.adapter as SubscriptionsAdapter).setData(skuList.values.toList())
                                    }
                            // todo визуализации загрузки закончена
                            getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.INVISIBLE
                            getView()!!.findViewById<ProgressBar>(R.id.progress_bar_payment).visibility = View.GONE
                        }
                    }
                }
            )

            ViewModelProviders.of(this).get(BalanceViewModel::class.java).balance.observe(
                viewLifecycleOwner,
                object : Observer<Value> {
                    // A null value sets the balance text to null, which clears the footer. Setting
                    // the field does not redraw the list, so notifyDataSetChanged is needed to
                    // rebind the footer.
                    override fun onChanged(value: Value?) {
                        adapter.balance = value?.toFriendlyString()
                        adapter.notifyDataSetChanged()
                    }

                }
            )

            ViewModelProviders.of(this).get(CryptoCoverViewModel::class.java)
                .also { coverViewModel ->
                    coverViewModel.rate.observe(
                        viewLifecycleOwner,
                        object : Observer<Long> {
                            // A null rate is ignored and the previous header text stays. The
                            // currency is read when the rate changes, so it must be set before the
                            // rate for the header to pair them correctly.
                            override fun onChanged(mfcRate: Long?) {
                                mfcRate?.let { rate ->
                                    val mfcRate = Value.valueOf(MfcoinMain.get(), rate)
                                    adapter.price = this@VnnPayCoverFragment.getString(
                                        R.string.rate_template,
                                        mfcRate.toFriendlyString(), coverViewModel.currency.value
                                    )
                                    adapter.notifyDataSetChanged()
                                }
                            }

                        }
                    )
                }

            ViewModelProviders.of(this).get(PayManagerViewModel::class.java)
                .operationInProgress
                .observe(
                    viewLifecycleOwner,
                    object : Observer<Boolean> {
                        // Only false hides the progress bar that a buy click showed; true and null
                        // leave it as it is.
                        override fun onChanged(inProgress: Boolean?) {
                            when (inProgress) {
                                false -> getView()!!.findViewById<ProgressBar>(R.id.progress_bar).visibility =
                                        View.INVISIBLE
                                else -> {}
                            }
                        }

                    }
                )
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so products and balance are requested again each time the fragment
        // comes back to the front.
        uiEvent.onLoadProductEvent(FirebaseTransportService.ProductType.AGREEMENT)
        uiEvent.getBalance()
        // Если курс ещё не загружен, берём сохранённый из базы
        activity?.run {
            ViewModelProviders.of(this).get(CryptoCoverViewModel::class.java)
                .also { coverViewModel ->
                    if (coverViewModel.rate.value == null) {
                        // The listener sets currency before rate, because setting the rate fires
                        // the rate observer, which reads the currency at that moment. A null
                        // result leaves both values unchanged, and the header keeps no rate text.
                        CryptoCoverDatabaseHolder.get(this, object : CryptoCoverDatabaseHolder.IDataListener{
                            override fun onResult(data: CryptoCover?) {
                                data?.let {
                                    coverViewModel.currency.value = data.currency
                                    coverViewModel.rate.value = data.rate
                                }
                            }
                        })
                    }
                }
        }
    }

    /**
     * The header row shows price and the footer row shows balance. Both are plain fields that the
     * fragment sets and then refreshes with notifyDataSetChanged.
     */
    class SubscriptionsAdapter(
        private val uiEvent: IPayPlayUiEvent,
        private val progressBar: ProgressBar,
        withHeader: Boolean, withFooter: Boolean
    ) : HFRecyclerView<SkuData>(withHeader, withFooter) {
        var balance: String? = null
        var price: String? = null

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The sealed ViewHolder has exactly these three subclasses, each built by one of the
            // get*View methods below, so every holder goes to one branch.
            when (holder) {
                is ViewHolder.HeaderViewHolder -> {
                    holder.bind(price)
                }

                is ViewHolder.ItemViewHolder -> {
                    // Passes the raw adapter position to getItem; the click handler gets the
                    // progress bar from the fragment's layout so it can show it.
                    holder.bind(getItem(position), holder.itemView, uiEvent, progressBar)
                }

                is ViewHolder.FooterViewHolder -> {
                    holder.bind(balance)
                }
            }
        }

        override fun getItemView(
            inflater: LayoutInflater,
            parent: ViewGroup
        ): RecyclerView.ViewHolder {
            return inflater.inflate(
                R.layout.sku_subscription, parent, false
            )
                .run {
                    ViewHolder.ItemViewHolder(this)
                }
        }

        override fun getHeaderView(
            inflater: LayoutInflater,
            parent: ViewGroup
        ): RecyclerView.ViewHolder {
            return inflater.inflate(
                R.layout.mfc_crypto_cover_payment_header, parent, false
            )
                .run {
                    ViewHolder.HeaderViewHolder(this)
                }
        }

        override fun getFooterView(
            inflater: LayoutInflater,
            parent: ViewGroup
        ): RecyclerView.ViewHolder {
            return inflater.inflate(
                R.layout.mfc_crypto_cover_payment_footer, parent, false
            )
                .run {
                    ViewHolder.FooterViewHolder(this)
                }
        }

        sealed class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            class ItemViewHolder(view: View) : ViewHolder(view) {
                private val buttonBuy: Button = view.findViewById(R.id.button_buy_subscription)

                fun bind(
                    data: SkuData,
                    view: View,
                    uiEvent: IPayPlayUiEvent,
                    progressBar: ProgressBar
                ) {
                    // Products whose id contains "free" show only their title, for example a
                    // "free" id shows "Trial" rather than the title plus price through
                    // R.string.purchase.
                    if (data.productDetail.productId.contains("free")) {
                        buttonBuy.text = data.productDetail.displayTitle
                    } else {
                        buttonBuy.text = view.context.getString(
                            R.string.purchase,
                            data.productDetail.displayTitle, data.productDetail.price
                        )
                    }
                    // The listener is replaced on every bind, so a recycled holder always buys the
                    // product it currently shows.
                    buttonBuy.setOnClickListener(
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // The progress bar is shown before the purchase flow starts; the
                                // fragment hides it again when PayManagerViewModel reports the
                                // operation is no longer in progress.
                                progressBar.visibility = View.VISIBLE
                                // Passes type code, id, title, price in micros and currency code
                                // from the product details, with PurchaseType.COVER, to the host's
                                // purchase flow.
                                data.productDetail.also { skuData ->
                                    uiEvent.onStartPurchaseFlowEvent(
                                        productType = skuData.type.code,
                                        productId = skuData.productId,
                                        displayTitle = skuData.displayTitle,
                                        purchaseType =PurchaseType.COVER,
                                        priceAmountMicros = skuData.priceAmountMicros,
                                        priceCurrencyCode = skuData.priceCurrencyCode
                                    )
                                }
                            }
                        }
                    )
                }
            }

            class HeaderViewHolder(view: View) : ViewHolder(view) {
                private val rate: TextView = view.findViewById(R.id.rate)
                /**
                 * Receives the formatted rate string, or null before any rate has arrived, which
                 * leaves the text empty.
                 */
                fun bind(priceStr: String?) {
                    rate.text = priceStr
                }
            }

            class FooterViewHolder(view: View) : ViewHolder(view) {
                private val balance: TextView = view.findViewById(R.id.balance)
                /**
                 * Receives the friendly balance string, or null when the balance value was null.
                 */
                fun bind(balanceStr: String?) {
                    balance.text = balanceStr
                }
            }
        }
    }

}
