/*
 * Shows one account's balance and a list of its transactions, each as value and address. The
 * account is looked up again from WalletApplication by the "account_id" argument on every access.
 * The fragment registers as the account's listener in onResume, draws the current balance at once
 * and unregisters in onPause, so redraws come from account events only while it is resumed.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import com.mfcoin.core.coins.Value
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.wallet.WalletAccount
import com.mfcoin.core.wallet.WalletAccountEventListener

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment
import io.velvitor.wallet.WalletApplication

/** The wallet tab's account: its balance and its transactions, shown again when the account tells of a new balance. */
class AccountFragment : BaseWalletFragment(), WalletAccountEventListener {

    /**
     * Null when the fragment has no activity, the application is not a WalletApplication, or no
     * account has this id. Callers then skip their work.
     */
    val account: WalletAccount<*, *>?
        get() = (activity?.application as? WalletApplication)?.getAccount(arguments?.getString("account_id"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_account, container, false)
    }

    override fun onResume() {
        super.onResume()
        account?.let {
            it.addEventListener(this)
            onNewBalance(it.balance)
        }
    }

    override fun onPause() {
        super.onPause()
        account?.removeEventListener(this)
    }

    override fun onNewBalance(newBalance: Value) {
        // Without a view there is nothing to draw, so the event is dropped.
        val view = view ?: return
        view.findViewById<TextView>(R.id.account_balance).text = newBalance.toFriendlyString()
        // Every transaction must be a CoinNetwork.Transaction, or the cast throws. Each row is the
        // value text, two spaces, then the address.
        val transactions = account?.transactions.orEmpty().map {
            val transaction = it as CoinNetwork.Transaction
            transaction.value.toFriendlyString() + "  " + transaction.address
        }
        // A new adapter replaces the list each time, so the rows match the latest transaction
        // list.
        view.findViewById<ListView>(R.id.account_transactions).adapter =
                ArrayAdapter(view.context, android.R.layout.simple_list_item_1, transactions)
    }

    companion object {
        fun getInstance(accountId: String?): AccountFragment {
            val fragment = AccountFragment()
            fragment.arguments = Bundle().apply { putString("account_id", accountId) }
            return fragment
        }
    }
}
