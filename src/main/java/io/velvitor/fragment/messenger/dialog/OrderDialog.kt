/*
 * Shows a full-screen order confirmation built from the "order", "skuType", "productId" and
 * "purchaseType" arguments, and passes the user's choice to the hosting activity's payManager.
 * onAttach keeps the activity as the callback. onCreate, onCreateView and onStart give the dialog
 * a frameless, untitled, full-screen window, and onActivityCreated fills in the fields and wires
 * up the buttons. Pay hands the order on and closes at once, while cancel closes only when the
 * cancel request calls back. Each teardown of the view reports onOperationProcessFinished.
 */
package io.velvitor.fragment.messenger.dialog

import androidx.lifecycle.ViewModelProviders
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.fragment.payment.viewmodel.CryptoCoverViewModel
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.PurchaseType
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.transport.entity.OrderResponse
import java.math.BigDecimal
import java.text.DateFormat

class OrderDialog : BaseMFDialog() {


    companion object {
        /**
         * Short date and time in the default locale, shared by all instances and used for the
         * billing date.
         */
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    /**
     * Stays null when the host does not implement IPayPlayUiEvent, and then pay and cancel reach
     * no payManager.
     */
    private var mCallback: IPayPlayUiEvent? = null
    /**
     * Kept as a field so the cancel listener can send it; that listener does nothing when it is
     * null.
     */
    private var orderId: String? = null

    override fun onAttach(activity: Context) {
        super.onAttach(activity)

        try {
            mCallback = activity as IPayPlayUiEvent
        } catch (e: ClassCastException) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title feature is requested here because a window feature must be set before the
        // returned view becomes the dialog's content.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.mfc_fragment_order, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AlertDialogTheme)
    }

    override fun onStart() {
        super.onStart()
        // Stretches the window to fill the screen in both directions on each start.
        dialog?.window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        val model = ViewModelProviders.of(this)[CryptoCoverViewModel::class.java]
        // All four arguments are required, and a missing order, skuType, productId or purchaseType
        // throws here.
        val order = arguments?.getSerializable("order") as OrderResponse
        orderId = order.orderId
        view!!.findViewById<TextView>(R.id.title).text = order.title
        view!!.findViewById<TextView>(R.id.order_id).text = orderId
        val skuType = arguments?.getString("skuType")!!
        val productId = arguments?.getString("productId")!!
        val purchaseType = arguments?.getSerializable("purchaseType") as PurchaseType

        view!!.findViewById<TextView>(R.id.order_date).text = dateFormat.format(order.billing)
        // With no amount, the amount field keeps its layout text.
        if (order.amount != null) {
            val costTextView = view!!.findViewById<TextView>(R.id.amount)
            // MFC and COVER_PERIOD amounts are shown as coin values; any other type is shown as a
            // decimal amount with the order currency.
            if (purchaseType == PurchaseType.MFC || purchaseType == PurchaseType.COVER_PERIOD) {
                costTextView.text = Value.valueOf(MfcoinMain.get(), order.amount!!).toFriendlyString()
            } else {
                // The scale stays 2 and rounding mode 5 is half-down, so an amount of 1234567
                // becomes 1234567.00 / 1000000 and shows as 1.23.
                val value = BigDecimal(order.amount!!).setScale(2).divide(BigDecimal(1000000), 5).toString()
                costTextView.text = getString(R.string.cost_template, value, order.currency)
            }
        }
        // COVER and MFC share the address row but use different labels; for other types the row
        // keeps its layout visibility.
        if (purchaseType == PurchaseType.COVER) {
            view!!.findViewById<TextView>(R.id.textView6).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.wallet_address).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.textView6).text = getString(R.string.income_address)
            view!!.findViewById<TextView>(R.id.wallet_address).text = order.walletAddress
        }
        if (purchaseType == PurchaseType.MFC) {
            view!!.findViewById<TextView>(R.id.textView6).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.wallet_address).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.textView6).text = getString(R.string.pay_address)
            view!!.findViewById<TextView>(R.id.wallet_address).text = order.walletAddress
        }
        if (purchaseType == PurchaseType.COVER) {
            view!!.findViewById<TextView>(R.id.textView5).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.coin_amount).visibility = View.VISIBLE
            // A missing coin amount shows as zero coins and does not hide the row.
            val value = Value.valueOf(MfcoinMain.get(), order.coinAmount
                    ?: 0L).toFriendlyString()
            view!!.findViewById<TextView>(R.id.coin_amount).text = value
        }
        val payButton = view!!.findViewById<Button>(R.id.button_pay)
        payButton.setOnClickListener {
            // The dialog closes right after the request is handed over, whether or not a
            // payManager received it.
            mCallback?.payManager?.onPurchaseRequest(skuType, productId, purchaseType, order)
            dismiss()
        }
        val cancelButton = view!!.findViewById<Button>(R.id.button_cancel)
        cancelButton.setOnClickListener {
            orderId?.let { oId ->
                mCallback?.payManager?.onPurchaseCancel(oId) {
                    dismiss()
                }
            }
        }

        // Puts the stored cover currency into the view model, or EUR when there is no record or no
        // currency.
        CryptoCoverDatabaseHolder.get(requireContext(), object : CryptoCoverDatabaseHolder.IDataListener {
            override fun onResult(data: CryptoCover?) {
                model.currency.value = data?.currency ?: "EUR"
            }
        })
        super.onActivityCreated(savedInstanceState)
    }

    override fun onDestroyView() {
        if (dialog != null && retainInstance) {
            dialog!!.setOnDismissListener(null)
        }
        // Runs on every teardown of the view, after pay, cancel or a configuration change, so
        // payManager learns that the dialog's operation ended.
        mCallback?.payManager?.onOperationProcessFinished()
        super.onDestroyView()
    }

}
