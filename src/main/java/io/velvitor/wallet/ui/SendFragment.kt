/*
 * Collects a destination address and an amount, optionally prefilled from a coin URI passed in the
 * arguments, and checks them against the account's coin type, balance and fee. On success it
 * publishes a MAKE_TRX command on WalletState's subject, carrying the account id, the address
 * string and the amount in base units. onViewCreated prefills the fields and wires the button to
 * send. send runs its checks in order and returns at the first failure, after setting an error on
 * the field at fault.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.mfcoin.core.coins.Value
import com.mfcoin.core.uri.CoinURI

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment
import io.velvitor.wallet.shared.WalletCommand
import io.velvitor.wallet.shared.WalletState

import org.bitcoinj.core.AddressFormatException

/**
 * Send coins: an address and an amount, filled in from a coin URI when given one. Checked against the account's
 * balance and the fee, they go on to MakeTransactionFragment (WalletState MAKE_TRX).
 */
class SendFragment : BaseWalletFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_send, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val address = view.findViewById<EditText>(R.id.send_address)
        val amount = view.findViewById<EditText>(R.id.send_amount)
        val uri = arguments?.getString("uri")
        // The URI prefills only on the first creation. After a restore, savedInstanceState is
        // non-null and the EditTexts keep their restored text, which this step would otherwise
        // overwrite.
        if (savedInstanceState == null && uri != null) {
            val coinUri = CoinURI(uri)
            address.setText(coinUri.address.toString())
            // A URI without an amount leaves the amount field as it is.
            coinUri.amount?.let { amount.setText(it.toPlainString()) }
        }
        view.findViewById<Button>(R.id.send_button).setOnClickListener { send(address, amount) }
    }

    private fun send(addressView: EditText, amountView: EditText) {
        // When getAccount gives null, the click is ignored and no message is shown.
        val account = walletApplication.getAccount(arguments?.getString("account_id")) ?: return
        val type = account.coinType
        val address = try {
            type.newAddress(addressView.text.toString().trim())
        } catch (e: AddressFormatException) {
            addressView.error = getString(R.string.send_invalid_address)
            return
        }
        // Both parse failures become null, so they share the invalid-amount message with zero and
        // negative amounts below.
        val amount = try {
            Value.parse(type, amountView.text.toString().trim())
        } catch (e: NumberFormatException) {
            null
        } catch (e: ArithmeticException) {
            null
        }
        if (amount == null || amount.value <= 0) {
            amountView.error = getString(R.string.send_invalid_amount)
            return
        }
        // The fee is added to the amount before comparing, all in base units. For example, with a
        // balance of 100 and a fee of 10, an amount of 91 gives 101 > 100 and is refused, while 90
        // passes.
        if (amount.value + type.feeValue.value > account.balance.value) {
            amountView.error = getString(R.string.send_insufficient, type.feeValue.toFriendlyString())
            return
        }
        val bundle = Bundle()
        bundle.putString("account_id", account.id)
        bundle.putString("address", address.toString())
        // The amount goes on as a long of base units, not as a Value, so no coin type travels with
        // it; the account id is there to find one.
        bundle.putLong("amount", amount.value)
        WalletState.subject.onNext(WalletCommand(WalletState.Type.MAKE_TRX, bundle))
    }

    companion object {
        /** [uri]: a coin URI whose address and amount fill the screen in. */
        fun newInstance(accountId: String?, uri: String? = null): SendFragment {
            val fragment = SendFragment()
            fragment.arguments = Bundle().apply {
                putString("account_id", accountId)
                putString("uri", uri)
            }
            return fragment
        }
    }
}
