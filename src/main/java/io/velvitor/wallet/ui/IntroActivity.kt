/*
 * Lets the user create a new wallet from generated words or restore one from typed words, then
 * hands the wallet to WalletApplication. onCreate picks the mode from the "mode" extra and wires
 * the continue button to saveWallet. saveWallet cleans the words and builds the wallet, then
 * either shows an error toast or saves the wallet and finishes.
 */
package io.velvitor.wallet.ui

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.mfcoin.core.wallet.Wallet
import io.velvitor.R
import io.velvitor.wallet.Constants
import io.velvitor.wallet.WalletApplication
import org.bitcoinj.crypto.MnemonicException

/**
 * Creates a wallet (extra "mode" = "create": shows its new words to write down) or restores one from its typed
 * words ("restore"), saves it and finishes.
 */
class IntroActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.mfc_activity_intro)
        val mnemonic = findViewById<EditText>(R.id.intro_mnemonic)
        val message = findViewById<TextView>(R.id.intro_message)
        if (intent.getStringExtra("mode") == "create") {
            message.setText(R.string.intro_create_message)
            // A null key listener makes the field read-only, so the generated words cannot be
            // edited.
            mnemonic.keyListener = null
            // Words are generated only on a fresh start. After recreation the EditText restores
            // its own text, so the shown words stay the same.
            if (savedInstanceState == null) {
                mnemonic.setText(Wallet.generateMnemonic().joinToString(" "))
            }
        } else {
            message.setText(R.string.intro_restore_message)
        }
        findViewById<Button>(R.id.intro_continue).setOnClickListener { saveWallet(mnemonic.text.toString()) }
    }

    private fun saveWallet(text: String) {
        // Normalises the input. For example, " Apple   Banana " becomes apple and banana, and
        // blank text gives an empty list.
        val words = text.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) {
            Toast.makeText(this, R.string.mnemonic_empty, Toast.LENGTH_LONG).show()
            return
        }
        val wallet = try {
            Wallet(words, Constants.SUPPORTED_COINS)
        } catch (e: MnemonicException) {
            // Bad words show a toast and keep the activity open for another try.
            Toast.makeText(this, R.string.mnemonic_invalid, Toast.LENGTH_LONG).show()
            return
        }
        (application as WalletApplication).replaceWallet(wallet)
        finish()
    }
}
