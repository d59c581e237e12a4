/*
 * Shows a settings screen whose one button opens a dialog with the wallet's mnemonic words joined
 * by spaces. A new dialog is built on each click. When the wallet or its mnemonic is null, the
 * dialog's message is null.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import io.velvitor.R
import io.velvitor.fragment.wallet.BaseWalletFragment

/** The wallet's settings: its recovery words, shown on demand. */
class SettingsFragment : BaseWalletFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_wallet_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<Button>(R.id.settings_show_words).setOnClickListener {
            DialogBuilder(requireActivity())
                    .setTitle(R.string.settings_show_words)
                    .setMessage(wallet?.mnemonicCode?.joinToString(" "))
                    .setPositiveButton(android.R.string.ok, null)
                    .create()
                    .show()
        }
    }
}
