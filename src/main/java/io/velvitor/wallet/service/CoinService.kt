package io.velvitor.wallet.service

/** What CoinServiceImpl is asked to do. */
object CoinService {

    /** How the coin service is started; CANCEL_COINS_RECEIVED: with no coins-received notice (the app posts none). */
    enum class ServiceMode { CANCEL_COINS_RECEIVED }

    /** Connects every account of the wallet to the coin network. */
    const val ACTION_CONNECT_ALL_COIN = "io.velvitor.wallet.action.CONNECT_ALL_COIN"
    /** Connects every account anew, so that it reads its transactions again. */
    const val ACTION_RESET_WALLET = "io.velvitor.wallet.action.RESET_WALLET"
    /** Connects the account of the extra "account_id" anew. */
    const val ACTION_RESET_ACCOUNT = "io.velvitor.wallet.action.RESET_ACCOUNT"
}
