/*
 * Hosts the wallet screen, whose wallet_content container starts with an account view for the
 * first account and is swapped for send, receive, transaction, details and settings screens.
 * onCreate sends users without a wallet to the intro, and onCreateView or onStart installs the
 * account view. onResume subscribes to WalletState commands, starts the coin services and consumes
 * any pending NavigationState uri, and onPause drops the subscription. Pasted or scanned text goes
 * through processInput, which tries it as a coin URI and then as an address. lastAccountId is the
 * shared state that the menu actions read.
 */
package io.velvitor.fragment.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import com.mfcoin.core.uri.CoinURI
import com.mfcoin.core.uri.CoinURIParseException
import com.mfcoin.core.util.GenericUtils
import com.mfcoin.core.wallet.AbstractAddress
import com.mfcoin.core.wallet.SerializedKey
import com.mfcoin.core.wallet.WalletAccount

import io.velvitor.R
import io.velvitor.navigation.NavigationState
import io.velvitor.wallet.Constants
import io.velvitor.wallet.service.CoinService
import io.velvitor.wallet.service.CoinServiceImpl
import io.velvitor.wallet.shared.WalletCommand
import io.velvitor.wallet.shared.WalletState
import io.velvitor.wallet.ui.AccountDetailsFragment
import io.velvitor.wallet.ui.AccountFragment
import io.velvitor.wallet.ui.AddressRequestFragment
import io.velvitor.wallet.ui.IntroActivity
import io.velvitor.wallet.ui.MakeTransactionFragment
import io.velvitor.wallet.ui.SendFragment
import io.velvitor.wallet.ui.SettingsFragment
import io.reactivex.disposables.CompositeDisposable

class WalletFragment : BaseWalletFragment() {
    private var title: String? = null

    private val navigationState = NavigationState
    private val walletState = WalletState
    /**
     * Replaced on each onResume, cleared in onPause and disposed in onDestroy, so WalletState
     * commands reach this fragment only while it is resumed.
     */
    private var disposable = CompositeDisposable()
    private var connectAllCoinIntent: Intent? = null

    /**
     * Restored from the saved bundle in onCreate and written back in onSaveInstanceState; the
     * send, receive, details and refresh actions read it.
     */
    private var lastAccountId: String? = null
    private var accountFragment: AccountFragment? = null
    /**
     * Written to the saved bundle, and decides in refreshWallet whether the whole wallet or only
     * lastAccountId is reset.
     */
    private var isOverviewVisible: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        lastAccountId = savedInstanceState?.getString(LAST_ACCOUNT_ID)
        // Without a wallet the intro activity is started, and onCreateView then returns the bare
        // layout with no child fragment.
        if (walletApplication.wallet == null) {
            startIntro()
            return
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.mfc_fragment_wallet, container, false)

        if (this.walletApplication.wallet == null)
            return view

        // TODO: we must remember last selected account, currently we just take the first one
        // which may not be the last account selected by user.
        val account = this.allAccounts.firstOrNull() ?: return view


        // The container is filled only when no child fragment exists yet, so a child restored by
        // the manager is not replaced.
        if (childFragmentManager.fragments.size == 0) {
            val transaction = fm.beginTransaction()
            // On a fresh start the first account is shown and its id is recorded in the
            // configuration as the last account.
            if (savedInstanceState == null) {
                lastAccountId = account.id
                accountFragment = AccountFragment.getInstance(lastAccountId)
                transaction.replace(R.id.wallet_content, accountFragment!!, ACCOUNT_TAG)
                walletApplication.configuration.touchLastAccountId(lastAccountId)
            } else {
                // The as? cast yields null if no fragment has this tag or if it is not an
                // AccountFragment, and that case falls back to the first account.
                accountFragment = fm.findFragmentByTag(ACCOUNT_TAG) as? AccountFragment
                val fragment = accountFragment
                // If account was deleted it will come as null
                if (fragment == null) {
                    lastAccountId = account.id
                    accountFragment = AccountFragment.getInstance(lastAccountId)
                    transaction.replace(R.id.wallet_content, accountFragment!!, ACCOUNT_TAG)
                    walletApplication.configuration.touchLastAccountId(lastAccountId)
                } else {
                    transaction.show(fragment)
                }
                // The title comes from whichever account fragment ended up installed, either the
                // restored one or the new one.
                setAccountTitle(this.accountFragment!!.account)
            }
            transaction.commit()
        }
        return view
    }

    override fun onStart() {
        super.onStart()

        // TODO: we must remember last selected account, currently we just take the first one
        // which may not be the last account selected by user.
        if (this.allAccounts.isEmpty()) return

        val account = this.allAccounts[0] ?: return
        // The guard matches onCreateView: a tagged AccountFragment is shown again if the manager
        // has one, and otherwise one is created for the first account.
        if (childFragmentManager.fragments.size == 0) {
            val transaction = fm.beginTransaction()
            val existingFragment = fm.findFragmentByTag(ACCOUNT_TAG)
            val fragment : AccountFragment
            if (existingFragment == null) {
                lastAccountId = account.id
                fragment = AccountFragment.getInstance(lastAccountId)
                transaction.replace(R.id.wallet_content, fragment, ACCOUNT_TAG)
                walletApplication.configuration.touchLastAccountId(lastAccountId)
                transaction.commit()
            } else {
                fragment = existingFragment as AccountFragment
                transaction.show(fragment)
            }
            setAccountTitle(fragment.account)
        }
    }

    private fun setAccountTitle(account : WalletAccount<*,*>?) {
        // With no account the title is an empty string.
        title = if (account != null) { account.descriptionOrCoinName } else { "" }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(OVERVIEW_VISIBLE, isOverviewVisible)
        outState.putString(LAST_ACCOUNT_ID, lastAccountId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Marks the app's navigation state as WALLET as soon as the fragment is attached.
        navigationState.putState(NavigationState.State.WALLET)
    }

    override fun onResume() {
        super.onResume()

        activity?.setTitle(getString(R.string.velvitor_wallet_title))
        // A new container each time matches the clear in onPause, so only one WalletState
        // subscription is live per resume.
        this.disposable = CompositeDisposable()

        this.disposable.add(walletState.subject.subscribe { walletCommand: WalletCommand ->
            when (walletCommand.command) {
                // MAKE_TRX swaps in the transaction screen, built from the command's bundle, and
                // pushes it on the back stack so Back returns to the previous content.
                WalletState.Type.MAKE_TRX -> {
                    val makeTransactionFragment = MakeTransactionFragment.newInstance(walletCommand.bundle)
                    val transaction = childFragmentManager.beginTransaction()
                    transaction.replace(R.id.wallet_content, makeTransactionFragment, MAKE_TX_TAG)
                    transaction.addToBackStack(MAKE_TX_TAG)
                    transaction.commit()
                }
                WalletState.Type.PAYMENT_SEND_OK -> {
                    // After a successful send, every back stack entry is popped synchronously so
                    // the container shows the account view again, and then the toast appears.
                    while (childFragmentManager.backStackEntryCount > 0) {
                        childFragmentManager.popBackStackImmediate()
                    }
                    Toast.makeText(this@WalletFragment.activity, this@WalletFragment.getString(R.string.payment_send), Toast.LENGTH_LONG).show()
                }
                else -> {
                }
            }
        })
        walletApplication.startBlockchainService(CoinService.ServiceMode.CANCEL_COINS_RECEIVED)
        connectAllCoinService()
        // The pending uri is cleared before it is processed, so a link handed over through
        // NavigationState is handled only once.
        navigationState.uri?.let { navigationState.uri = null; processInput(it) }
    }

    override fun onPause() {
        super.onPause()
        this.disposable.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        this.disposable.dispose()
    }


    private fun showSendFragment(uri: String? = null) {
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.wallet_content, SendFragment.newInstance(lastAccountId, uri), SEND_TAG)
        transaction.addToBackStack(SEND_TAG)
        transaction.commit()
    }

    private fun showReceiveFragment() {
        val transaction = fm.beginTransaction()
        transaction.replace(R.id.wallet_content, AddressRequestFragment.newInstance(lastAccountId), RECEIVE_TAG)
        transaction.addToBackStack(RECEIVE_TAG)
        transaction.commit()
    }

    private fun connectAllCoinService() {
        // The intent is built once and reused; the service is started again on every resume.
        if (connectAllCoinIntent == null) {
            connectAllCoinIntent = Intent(CoinService.ACTION_CONNECT_ALL_COIN, null, walletApplication, CoinServiceImpl::class.java)
        }
        walletApplication.startService(connectAllCoinIntent)
    }

    private fun showScanFailedMessage(e: Exception) {
        val errorString = this.getResources().getString(R.string.scan_error, e.message)
        Toast.makeText(this.getActivity(), errorString, Toast.LENGTH_LONG).show()
    }

    private fun processInput(string: String) {

        var string = string
        var start = 0
        // Trims leading and trailing whitespace. For example, "  abc\n" gives start 2 and end 4,
        // so "abc" is kept. An all-whitespace input pushes start past end and leaves an empty
        // string.
        var end = string.length - 1
        var skipWhiteSpace = true
        while (start <= end) {

            // Any char with code up to ' ', which includes tab, newline and other control chars,
            // counts as whitespace; start is checked while leading space is skipped, then end.
            val isSpace = string[if (skipWhiteSpace) start else end] <= ' '

            if (skipWhiteSpace) {
                if (!isSpace) {
                    skipWhiteSpace = false
                } else {
                    ++start
                }
            } else if (!isSpace) {
                break
            } else {
                --end
            }
        }
        string = string.subSequence(start, end + 1).toString()

        // The input is tried first as a coin URI. On a parse error, or an unsupported coin, it is
        // treated as an address unless it is a serialized key, in which case nothing happens.
        try {
            processUri(string)
        } catch (e: CoinURIParseException) {
            if (!SerializedKey.isSerializedKey(string))
                processAddress(string)
        }

    }

    private fun processUri(input: String) {
        val uri = CoinURI(input)
        // A coin type the app does not support raises the same parse exception, so processInput
        // falls back to the address path.
        val type = uri.typeRequired
        if (!Constants.SUPPORTED_COINS.contains(type)) {
            throw CoinURIParseException(this.resources.getString(R.string.unsupported_coin, type.name))
        }
        showSendFragment(input)
    }

    private fun processAddress(addressStr: String) {
        val possibleTypes = GenericUtils.getPossibleTypes(addressStr)
        // When the address format fits zero or several coin types, the owning account decides the
        // type: the first account of those types whose isAddressMine accepts the address.
        if (possibleTypes.size != 1) {
            val accounts = this.getAccounts(possibleTypes)
            var potential: AbstractAddress? = null
            // Use the first account that owns the address
            for (account in accounts) {
                val possibleAddress = account.coinType.newAddress(addressStr)
                if (account.isAddressMine(possibleAddress)) {
                    potential = possibleAddress
                    break
                }
            }
            // If no account owns the address, the input is dropped without any message.
            if (potential != null) {
                val uri = CoinURI.convertToCoinURI(potential, null, null, null)
                processUri(uri)
            }
        } else {
            // Exactly one possible type means the address is wrapped in a URI of that type with no
            // amount, label or message, and is sent through processUri.
            val uri = CoinURI.convertToCoinURI(possibleTypes[0].newAddress(addressStr), null, null, null)
            processUri(uri)
        }
    }

    private fun refreshWallet() {
        if (walletApplication.wallet != null) {
            val refreshIntent : Intent
            // The overview flag picks a full wallet reset; otherwise only lastAccountId is reset,
            // passed under the "account_id" extra.
            if (isOverviewVisible) {
                refreshIntent = Intent(CoinService.ACTION_RESET_WALLET, null, walletApplication, CoinServiceImpl::class.java)
            } else {
                refreshIntent = Intent(CoinService.ACTION_RESET_ACCOUNT, null, walletApplication, CoinServiceImpl::class.java)
                refreshIntent.putExtra("account_id", lastAccountId)

            }
            walletApplication.startService(refreshIntent)
        }
    }

    private fun startIntro() {
        startActivity(Intent(activity, IntroActivity::class.java))
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.wallet, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each handled item returns true; any other id goes to the default handling.
        when (item.itemId) {
            R.id.action_send -> {
                showSendFragment()
                return true
            }
            R.id.action_receive -> {
                showReceiveFragment()
                return true
            }
            R.id.action_settings -> {
                showSettings()
                return true
            }
            R.id.action_account_details -> {
                accountDetails()
                return true
            }
            R.id.action_refresh_wallet -> {
                refreshWallet()
                return true
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun accountDetails() {
        // lastAccountId must be set here, because the !! throws on null; an id whose account no
        // longer exists gets a toast instead.
        if (isAccountExists(this.lastAccountId!!)) {
            val transaction = fm.beginTransaction()
            val detailsFragment = AccountDetailsFragment()
            val args = Bundle()
            // The details screen receives the id under "account_id" and is pushed on the back
            // stack with PUB_KEY_TAG.
            args.putSerializable("account_id", lastAccountId)
            detailsFragment.setArguments(args)
            transaction.replace(R.id.wallet_content, detailsFragment, PUB_KEY_TAG)
            transaction.addToBackStack(PUB_KEY_TAG)
            transaction.commit()
        } else {
            Toast.makeText(context, R.string.no_wallet_pocket_selected, Toast.LENGTH_LONG).show()
        }
    }

    private fun showSettings() {
        val settingsTransaction = this.childFragmentManager.beginTransaction()
        settingsTransaction.replace(R.id.wallet_content, SettingsFragment(), SETTINGS_TAG)
        settingsTransaction.addToBackStack(SETTINGS_TAG)
        settingsTransaction.commit()
    }

    companion object {

        /**
         * The tags name child fragments and back stack entries, and OVERVIEW_VISIBLE and
         * LAST_ACCOUNT_ID are keys in the saved state bundle.
         */
        private val ACCOUNT_TAG = "account_tag"
        private val SEND_TAG = "send_tag"
        private val RECEIVE_TAG = "receive_tag"
        private val MAKE_TX_TAG = "make_tx_tag"
        private val OVERVIEW_TAG = "overview_tag"
        private val PUB_KEY_TAG = "pub_key_tag"
        private val SETTINGS_TAG = "settings_tag"
        private val PAY_TO_DIALOG_TAG = "pay_to_dialog_tag"
        private val PAY_WITH_DIALOG_TAG = "pay_with_dialog_tag"
        private val TERMS_OF_USE_TAG = "terms_of_use_tag"
        private val OVERVIEW_VISIBLE = "overview_visible"
        private val LAST_ACCOUNT_ID = "last_account_id"
    }
}
