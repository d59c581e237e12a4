/*
 * Gives wallet screens typed access to the shared WalletApplication: the wallet, its accounts,
 * account lookups and the child fragment manager. It also reports resume and stop events to the
 * application.
 */
package io.velvitor.fragment.wallet

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.mfcoin.core.coins.CoinType
import com.mfcoin.core.wallet.Wallet
import com.mfcoin.core.wallet.WalletAccount

import io.velvitor.wallet.WalletApplication

abstract class BaseWalletFragment : Fragment() {

    /**
     * Reading this while the fragment is detached from an activity throws, because a null
     * application cannot be cast to the non-null WalletApplication type.
     */
    val walletApplication: WalletApplication
        get() = activity?.application as WalletApplication

    val wallet: Wallet?
        get() = walletApplication.wallet

    val allAccounts: List<WalletAccount<*, *>>
        get() = walletApplication.allAccounts

    fun getAccount(accountId: String): WalletAccount<*, *>? {
        return walletApplication.getAccount(accountId)
    }

    fun getAccounts(type: CoinType): List<WalletAccount<*, *>> {
        return walletApplication.getAccounts(type)
    }

    fun getAccounts(types: List<CoinType>): List<WalletAccount<*, *>> {
        return walletApplication.getAccounts(types)
    }

    fun isAccountExists(accountId : String) : Boolean {
        return walletApplication.isAccountExists(accountId)
    }

    val fm: FragmentManager
        get() = childFragmentManager

    override fun onResume() {
        super.onResume()
        walletApplication.touchLastResume()
    }

    override fun onStop() {
        super.onStop()
        walletApplication.touchLastStop()
    }
}
