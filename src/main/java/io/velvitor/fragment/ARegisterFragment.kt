/*
 * Registers this device as a node with the backend, installs the certificates it returns and, on
 * success, switches the app into wallet mode and opens the home screen. checkWalletAccount drives
 * the flow from the UI: it shows the progress bar, calls registerNodeRequest and handles the
 * outcome. registerNodeRequest runs a chain of asynchronous steps. It fetches the PKI public key,
 * registers through FirebaseTransportService, optionally stores crypto cover data, then sets the
 * root, registered and optional subscription certificates. Each step starts only from the previous
 * step's success callback, which fixes their order, and any failure goes to showError.
 */
package io.velvitor.fragment

import android.content.Context
import android.content.Intent
import androidx.fragment.app.Fragment
import android.view.View
import android.widget.ProgressBar
import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.home.HomeFragment
import io.velvitor.messenger.service.UserMessagesService
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.OperationCompleteReceiver
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseHelper
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.transport.TransportService
import io.velvitor.transport.entity.RegisterNode
import io.velvitor.wallet.service.CoinService
import io.velvitor.wallet.service.CoinServiceImpl
import io.velvitor.wallet.ui.DialogBuilder

/**
 * Abstract base that shares the registration helpers with the fragments that extend it.
 */
abstract class ARegisterFragment : Fragment() {

    /**
     * Acts only when the wallet has at least one account and the app is still in Mode.INIT;
     * otherwise nothing happens and the progress bar is left untouched. Only the first account is
     * used, and newAccount is passed on as createNew.
     */
    internal fun checkWalletAccount(newAccount: Boolean, progressBar: ProgressBar) {
        activity?.supportFragmentManager?.let {
            val application = activity?.application as VelviTorApplication
            val accounts = application.wallet?.allAccounts

            if (accounts != null && !accounts.isEmpty() && application.mode == Mode.INIT) {
                val account = accounts[0]
                // Returns before showing the progress bar if the fragment has no context.
                val ctx = context ?: return
                progressBar.visibility = View.VISIBLE

                // No Google account is sent here. On success the mode becomes WALLET before the
                // blockchain, coin and message services start and HomeFragment replaces the
                // content. commitAllowingStateLoss lets that replacement run even after the
                // activity has saved its state.
                registerNodeRequest(ctx, null, account.publicKeySerialized, newAccount,
                        onSuccess = {
                            progressBar.visibility = View.GONE

                            setMode(Mode.WALLET, application)
                            application.startBlockchainService(CoinService.ServiceMode.CANCEL_COINS_RECEIVED)
                            val intent = Intent(application, CoinServiceImpl::class.java)
                            intent.action = CoinService.ACTION_CONNECT_ALL_COIN
                            application.startService(intent)

                            ctx.startService(Intent(ctx.applicationContext, UserMessagesService::class.java))

                            FirebaseHelper.init(ctx)
                            it.beginTransaction().replace(R.id.content, HomeFragment()).commitAllowingStateLoss()
                        },

                        onError = { error: String ->
                            progressBar.visibility = View.GONE
                            showError(error)
                            error == "NOT_REGISTERED"
                        }
                )
            }
        }
    }

    /**
     * Kept separate so the mode change reads as one step in the success path.
     */
    private fun setMode(mode: Mode, velviTorApplication: VelviTorApplication) {
        velviTorApplication.mode = mode
    }

    /**
     * Every branch below ends in exactly one call to either onSuccess or onError. A failure at any
     * stage stops the chain, so later certificates are not set.
     */
    internal fun registerNodeRequest(context: Context, googleAccount: String?, walletAccount: String?, createNew: Boolean, onSuccess: (() -> Unit), onError: ((String) -> Unit)) {

        PKIService.getPublicKey(context, object : PublicKeyReceiver.Callback {
            override fun onSuccess(publicKey: String) {
                FirebaseTransportService.registerNode(context, googleAccount, walletAccount, publicKey, createNew, object : TransportService.DataCallbackAsync<RegisterNode> {
                    override fun onDataReceived(result: RegisterNode) {
                        // Any state other than "OK" skips all storage and still reports success.
                        if (result.state == "OK") {
                            val cryptoCoverData = result.cryptoCoverData
                            // enabled is compared with true, so a null flag counts as disabled.
                            if (cryptoCoverData != null && cryptoCoverData.enabled == true) {
                                CryptoCoverDatabaseHolder.set(cryptoCoverData.cryptoCover, context)
                            }

                            // A missing rootCert is passed on as an empty string rather than
                            // skipping this step.
                            PKIService.setRootCert(context, result.rootCert ?: "", object : OperationCompleteReceiver.Callback {
                                override fun onSuccess() {
                                    PKIService.setRegisteredCert(context, result.registeredCert ?: "", object : OperationCompleteReceiver.Callback {
                                        override fun onSuccess() {
                                            val subCert = result.subCert
                                            // The subscription certificate is optional. When
                                            // present it is sent as a one-element array, and
                                            // success waits for it to be stored.
                                            if (subCert != null) {
                                                PKIService.setSubscriptionCert(context, arrayOf(subCert), object : OperationCompleteReceiver.Callback {
                                                    override fun onSuccess() {
                                                        onSuccess.invoke()
                                                    }

                                                    override fun onError(error: String) {
                                                        onError.invoke(error)
                                                    }
                                                })
                                            } else {
                                                onSuccess.invoke()
                                            }
                                        }

                                        override fun onError(error: String) {
                                            onError.invoke(error)
                                        }
                                    })
                                }

                                override fun onError(error: String) {
                                    onError.invoke(error)
                                }
                            })
                        } else {
                            // The non-"OK" path reaches onSuccess without touching the PKI store.
                            onSuccess.invoke()
                        }
                    }

                    override fun onError(message: String) {
                        onError.invoke(message)
                    }
                })
            }

            override fun onError(error: String) {
                onError.invoke(error)
            }
        })
    }

    /**
     * Shows the message in a dialog whose OK button only dismisses it. Does nothing if the
     * fragment has no activity.
     */
    fun showError(message: String) {
        activity?.let {
            val builder = DialogBuilder(it)
            builder.setPositiveButton(R.string.button_ok) { _, _ -> }

            // Four known server codes map to localized strings; any other text, such as a
            // transport error message, is shown as it is.
            when (message) {
                "INVALID_REQUEST" -> builder.setMessage(getString(R.string.incorrect_request))
                "NOT_REGISTERED" -> builder.setMessage(getString(R.string.account_not_registered))
                "ALREADY_REGISTERED" -> builder.setMessage(getString(R.string.account_already_registered))
                "NO_ACCOUNTS_PROVIDED" -> builder.setMessage(getString(R.string.account_not_found))
                else -> builder.setMessage(message)
            }

            builder.create().show()
        }
    }
}
