/*
 * Shows an account's coin name and serialized public key. The account is looked up through the
 * wallet application by the "account_id" argument once the view exists.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment

/** The account's details (argument "account_id"): its coin and its public key. */
class AccountDetailsFragment : BaseWalletFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_account_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument or an unknown account returns early and leaves both text views as the
        // layout inflated them.
        val account = walletApplication.getAccount(arguments?.getString("account_id")) ?: return
        view.findViewById<TextView>(R.id.account_coin).text = account.descriptionOrCoinName
        view.findViewById<TextView>(R.id.account_public_key).text = account.publicKeySerialized
    }
}
