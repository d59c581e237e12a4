package io.velvitor.messenger

import android.content.Context
import com.mfcoin.core.wallet.WalletPocketHD
import io.velvitor.wallet.WalletApplication

object ChatContext {

    // The user id of the chat on screen ("support" for the support chat), null while no chat is open
    @set:JvmName("assignCurrentChannelUserId")
    var currentChannelUserId: String? = null

    var nickname: String = ""

    /**
     * The property setter is renamed on the JVM because it would otherwise have this function's
     * signature.
     */
    fun setCurrentChannelUserId(userId: String?) {
        currentChannelUserId = userId
    }

    // The messenger's user id: the first external address of the wallet's account, empty without a wallet
    fun getUserId(context: Context): String {
        // Only the first account is used. Any failure while reading the address gives an empty id.
        val account = (context.applicationContext as? WalletApplication)?.allAccounts?.firstOrNull()
        return try {
            (account as? WalletPocketHD)?.firstExternalAddress?.toString() ?: ""
        } catch (e: Exception) {
            ""
        }
    }
}
