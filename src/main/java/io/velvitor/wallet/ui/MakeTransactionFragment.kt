/*
 * Shows a payment summary built from its arguments and sends the payment when the user confirms.
 * onViewCreated rebuilds the address and amount from the bundle and adds the coin type's fee for
 * the total. The confirm button has the account sign and broadcast the payment, then posts
 * PAYMENT_SEND_OK on WalletState.subject.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.mfcoin.core.coins.Value

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment
import io.velvitor.wallet.shared.WalletCommand
import io.velvitor.wallet.shared.WalletState

/**
 * Confirms the payment SendFragment checked (arguments "account_id", "address", "amount" in units); on confirm the
 * account signs it and broadcasts it to the coin network, then WalletState PAYMENT_SEND_OK.
 */
class MakeTransactionFragment : BaseWalletFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_make_transaction, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments ?: return
        val account = walletApplication.getAccount(arguments.getString("account_id")) ?: return
        val type = account.coinType
        val to = type.newAddress(arguments.getString("address"))
        // getLong gives 0 when "amount" is missing. The value is a raw unit count, not a decimal
        // amount.
        val amount = Value.valueOf(type, arguments.getLong("amount"))
        val fee = type.feeValue
        view.findViewById<TextView>(R.id.make_tx_summary).text = getString(R.string.make_tx_summary, amount.toFriendlyString(),
                to.toString(), fee.toFriendlyString(), Value.valueOf(type, amount.value + fee.value).toFriendlyString())
        view.findViewById<Button>(R.id.make_tx_confirm).setOnClickListener {
            try {
                account.broadcast(account.signPayment(to, amount))
            } catch (e: RuntimeException) {
                Toast.makeText(activity, getString(R.string.send_failed, e.message), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            WalletState.subject.onNext(WalletCommand(WalletState.Type.PAYMENT_SEND_OK, null))
        }
    }

    companion object {
        fun newInstance(bundle: Bundle?): MakeTransactionFragment {
            val fragment = MakeTransactionFragment()
            // The caller's bundle is used as it is, so it must carry the three keys read in
            // onViewCreated.
            fragment.arguments = bundle
            return fragment
        }
    }
}
