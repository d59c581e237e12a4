/*
 * Connects wallet accounts to the coin network on request and disconnects them when the service
 * stops. onStartCommand picks accounts from WalletApplication by the intent's action and gives
 * each one the CoinNetwork connection. onDestroy sets every account's connection back to null.
 */
package io.velvitor.wallet.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.mfcoin.core.network.CoinNetwork
import com.mfcoin.core.wallet.WalletAccount
import io.velvitor.wallet.WalletApplication

/** Keeps the wallet's accounts connected to the coin network while it runs. */
class CoinServiceImpl : Service() {

    private val walletApplication: WalletApplication
        get() = application as WalletApplication

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent or an unknown action matches no branch and connects nothing.
        when (intent?.action) {
            CoinService.ACTION_CONNECT_ALL_COIN, CoinService.ACTION_RESET_WALLET ->
                walletApplication.allAccounts.forEach { connect(it) }
            CoinService.ACTION_RESET_ACCOUNT ->
                walletApplication.getAccount(intent.getStringExtra("account_id"))?.let { connect(it) }
        }
        // START_NOT_STICKY means the system does not restart the service by itself after the
        // process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        walletApplication.allAccounts.forEach { it.setConnection(null) }
        super.onDestroy()
    }

    private fun connect(account: WalletAccount<*, *>) {
        account.setConnection(CoinNetwork.get())
    }
}
