package io.velvitor.wallet

import com.mfcoin.core.coins.CoinType
import com.mfcoin.core.coins.MfcoinMain

/**
 * The coin list here is the one onCreate rebuilds the saved wallet with.
 */
object Constants {
    /** The coins the wallet has an account in. */
    val SUPPORTED_COINS: List<CoinType> = listOf(MfcoinMain.get())
}
