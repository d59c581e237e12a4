package io.velvitor.wallet

import android.app.Application
import android.content.Intent
import android.preference.PreferenceManager
import com.mfcoin.core.coins.CoinType
import com.mfcoin.core.wallet.Wallet
import com.mfcoin.core.wallet.WalletAccount
import io.velvitor.wallet.service.CoinService
import io.velvitor.wallet.service.CoinServiceImpl
import java.io.File

/**
 * The application that holds the MFCoin wallet. The wallet is kept in the app's files (its mnemonic words) and
 * read again at each start.
 */
open class WalletApplication : Application() {

    /**
     * Null until the wallet file exists or replaceWallet runs. Until then account lookups return
     * nothing.
     */
    var wallet: Wallet? = null
        private set

    /**
     * Preferences are first read on use, not at construction.
     */
    val configuration: Configuration by lazy { Configuration(PreferenceManager.getDefaultSharedPreferences(this)) }

    private val walletFile: File
        get() = File(filesDir, WALLET_FILE)

    override fun onCreate() {
        super.onCreate()
        if (walletFile.exists()) {
            // Splits on single spaces, matching joinToString(" ") in replaceWallet. The two
            // separators must change together.
            wallet = Wallet(walletFile.readText().split(" "), Constants.SUPPORTED_COINS)
        }
    }

    /** Makes [wallet] the application's wallet and saves it. */
    fun replaceWallet(wallet: Wallet) {
        // The file is written before the field is set, so if writing throws, the current wallet
        // stays in place.
        walletFile.writeText(wallet.mnemonicCode.joinToString(" "))
        this.wallet = wallet
    }

    val allAccounts: List<WalletAccount<*, *>>
        get() = wallet?.allAccounts ?: emptyList()

    /**
     * Returns the first account whose id equals accountId, or null.
     */
    fun getAccount(accountId: String?): WalletAccount<*, *>? = allAccounts.firstOrNull { it.id == accountId }

    fun getAccounts(type: CoinType): List<WalletAccount<*, *>> = allAccounts.filter { it.coinType == type }

    fun getAccounts(types: List<CoinType>): List<WalletAccount<*, *>> = allAccounts.filter { it.coinType in types }

    fun isAccountExists(accountId: String): Boolean = getAccount(accountId) != null

    fun touchLastResume() = configuration.touchLastResume()

    fun touchLastStop() = configuration.touchLastStop()

    /** Starts the coin service (it connects the accounts when asked with CoinService.ACTION_CONNECT_ALL_COIN). */
    fun startBlockchainService(mode: CoinService.ServiceMode) {
        startService(Intent(this, CoinServiceImpl::class.java))
    }

    companion object {
        private const val WALLET_FILE = "wallet"
    }
}
