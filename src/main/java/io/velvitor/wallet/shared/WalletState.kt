package io.velvitor.wallet.shared

import io.reactivex.subjects.PublishSubject

/** The wallet screens' commands to WalletFragment. */
object WalletState {

    enum class Type { MAKE_TRX, PAYMENT_SEND_OK }

    /**
     * Subscribers get only the commands sent after they subscribe.
     */
    val subject: PublishSubject<WalletCommand> = PublishSubject.create()
}
