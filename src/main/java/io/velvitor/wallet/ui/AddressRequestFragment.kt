/*
 * Shows an account's receive address and a coin URI for it that follows what the user types as an
 * amount. The showUri lambda parses the amount, drops it when it cannot be parsed or is not above
 * zero, and rewrites the URI text. It runs once at start and again after every edit.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.mfcoin.core.coins.Value
import com.mfcoin.core.uri.CoinURI

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment

/** Receive coins: the account's receive address and, with an amount typed, the coin URI that asks for it. */
class AddressRequestFragment : BaseWalletFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_address_request, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val account = walletApplication.getAccount(arguments?.getString("account_id")) ?: return
        // The address is read once, so the URI keeps using it while the screen stays open.
        val address = account.receiveAddress
        val amount = view.findViewById<EditText>(R.id.request_amount)
        val uri = view.findViewById<TextView>(R.id.request_uri)
        view.findViewById<TextView>(R.id.request_address).text = address.toString()
        val showUri = {
            val value = try {
                // Only positive amounts count. Text such as "0", a negative value, or text that
                // Value.parse rejects with either caught exception all become null, and the URI is
                // then built with a null amount.
                Value.parse(account.coinType, amount.text.toString().trim()).takeIf { it.value > 0 }
            } catch (e: NumberFormatException) {
                null
            } catch (e: ArithmeticException) {
                null
            }
            uri.text = CoinURI.convertToCoinURI(address, value, null, null)
        }
        // Called before the watcher is added, so a URI shows before any typing.
        showUri()
        amount.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = showUri()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    companion object {
        fun newInstance(accountId: String?): AddressRequestFragment {
            val fragment = AddressRequestFragment()
            fragment.arguments = Bundle().apply { putString("account_id", accountId) }
            return fragment
        }
    }
}
