/*
 * Builds the home screen: buttons open the wallet intro in create or restore mode, an icon opens
 * the crypto cover screen, and a region row opens a region picker. onViewCreated binds observers
 * to activity-scoped view models and to VnnClient and CurrentServerViewModel live data. onResume,
 * checkCertificate, checkExpiredDate and checkCryptoCover then push values into those models, and
 * the observers display them. onResume also registers the node once in SIMPLE mode when the wallet
 * has an account, and switches to WALLET mode on success. A region choice is saved to default
 * shared preferences and can trigger a VNN reconnect.
 */
package io.velvitor.fragment.home

import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import com.mfcoin.core.wallet.WalletAccount

import io.velvitor.AboutActivity
import io.velvitor.ApplicationActivity
import io.velvitor.CurrentServerViewModel
import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.ARegisterFragment
import io.velvitor.fragment.CryptoCoverFragment
import io.velvitor.fragment.dialog.RegionDialog
import io.velvitor.fragment.payment.viewmodel.CryptoCoverViewModel
import io.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import io.velvitor.help.HelpActivity
import io.velvitor.messenger.service.UserMessagesService
import io.velvitor.navigation.NavigationState
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.SubCertReceiver
import io.velvitor.transport.FirebaseHelper
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClient.Companion.VNNState
import io.velvitor.wallet.ui.IntroActivity

import java.security.cert.X509Certificate
import java.text.DateFormat
import java.util.Date

class HomeFragment : ARegisterFragment(), RegionDialog.OnRegionClickListener {

    /**
     * Holds the NavigationState object itself, not a new instance, so the screen recorded here
     * through putState is seen by every other user of that object.
     */
    private val navigationState = NavigationState

    companion object {
        /**
         * One shared formatter with short date and short time in the default locale, used for
         * every expiry date shown on this screen.
         */
        private val dateFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are never called
        // for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        LinearLayoutManager(view.context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        requireView().findViewById<Button>(R.id.button_create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Both wallet buttons start IntroActivity the same way and differ only in the
                // "mode" extra: "create" here and "restore" below. The flags clear activities
                // above it and allow a new task.
                val intent = Intent(context, IntroActivity::class.java)
                intent.putExtra("mode", "create")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        })

        requireView().findViewById<Button>(R.id.button_restore).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val intent = Intent(context, IntroActivity::class.java)
                intent.putExtra("mode", "restore")
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        })

        requireView().findViewById<LinearLayout>(R.id.home_crypto_icon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity?.let {
                    // The same tag names both the fragment and the back stack entry, so Back pops
                    // the crypto cover screen and returns here. CRYPTO_COVER is recorded before
                    // the transaction is committed.
                    val fragmentManager = it.supportFragmentManager
                    if (fragmentManager != null) {
                        val tag = "crypto_cover"
                        navigationState.putState(NavigationState.State.CRYPTO_COVER)
                        val transaction = fragmentManager.beginTransaction()
                        transaction.replace(R.id.content, CryptoCoverFragment(), tag)
                                .addToBackStack(tag)
                        transaction.commit()
                    }
                }
            }
        })

        context?.let { ctx ->

            val preference = PreferenceManager.getDefaultSharedPreferences(ctx)
            // Falls back to "DEU" when no region has been loaded yet. RegionId.translate turns the
            // stored id into the text shown in the row.
            val workingRegion = preference.getString("VNN_REGION_LOADED", "DEU")

            val textview = requireView().findViewById<TextView>(R.id.textview_region)
            textview?.setText(RegionId.translate(workingRegion, ctx))


            requireView().findViewById<LinearLayout>(R.id.linearlayout_region).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The dialog is hosted by the child fragment manager. This fragment implements
                    // RegionDialog.OnRegionClickListener, and onRegionClicked handles the chosen
                    // region.
                    RegionDialog().show(childFragmentManager, "RegionDialogFragment")
                }
            })
        }

        activity?.let {
            // The models are scoped to the activity, not this fragment, so values set later in
            // onResume and its helpers reach these observers. Binding to viewLifecycleOwner
            // removes the observers when the view is destroyed.
            val model = ViewModelProviders.of(it).get(WorkModeViewModel::class.java)
            model.workMode.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(s: String?) {
                    requireView().findViewById<TextView>(R.id.vnn_mode)?.setText(s)
                }
            });
            model.expiredDate.observe(viewLifecycleOwner, object : Observer<String> {
                override fun onChanged(s: String?) {
                    requireView().findViewById<TextView>(R.id.expired_date)?.setText(s)
                }
            });

            val cryptoCoverModel = ViewModelProviders.of(it).get(CryptoCoverViewModel::class.java)
            cryptoCoverModel.getProfit().observe(viewLifecycleOwner, object : Observer<Long> {
                override fun onChanged(profit: Long?) {
                    // A null profit is ignored. Otherwise the raw Long is wrapped as an MfcoinMain
                    // Value and shown through toFriendlyString.
                    profit?.let {
                        val value = Value.valueOf(MfcoinMain.get(), it)
                        requireView().findViewById<TextView>(R.id.profit)?.setText(value?.toFriendlyString())
                    }
                }
            });

            CurrentServerViewModel.getCurrentRegionId().observe(viewLifecycleOwner, object : Observer<String> {
                // The label was first set from preferences. After that, this observer replaces it
                // with each current region id; it is the activity, used as the Context.
                override fun onChanged(regionId: String?) {
                    val textview = requireView().findViewById<TextView>(R.id.textview_region)
                    textview.setText(RegionId.translate(regionId, it))
                }
            })

            //показывать кружок регион если идет загрузка
            VnnClient.loading.observe(viewLifecycleOwner, object : Observer<Boolean> {
                override fun onChanged(loading: Boolean?) {
                    // Only an explicit true shows the spinner; false or null hides it.
                    val view = requireView().findViewById<ProgressBar>(R.id.progressbar_region)
                    view?.let { it.visibility = if (loading == true) View.VISIBLE else View.GONE }
                }
            })
        }
    }

    private fun setMode(mode: Mode, velviTorApplication: VelviTorApplication) {
        velviTorApplication.setMode(mode)
    }

    /**
     * Records HOME as the current screen each time this fragment attaches to an activity.
     */
    override fun onAttach(context: Context?) {
        super.onAttach(context)
        navigationState.putState(NavigationState.State.HOME)
    }

    /**
     * Runs on every resume, so the certificate check, account registration and crypto cover
     * refresh repeat each time the screen returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        val activity = this.activity
        if (activity != null) {
            activity.setTitle(getString(R.string.velvitor_vnn));

            (activity as IPayPlayUiEvent).getBalance()

            val context = activity.applicationContext;

            checkCertificate(context)

            val velviTorApplication = activity.application as VelviTorApplication
            val wallet = velviTorApplication.wallet
            if (wallet != null) {
                val accounts = wallet.getAllAccounts()
                // Registration and the messaging service start only when a wallet exists and has
                // at least one account.
                if (accounts != null && !accounts.isEmpty()) {

                    if (velviTorApplication.getMode() == Mode.SIMPLE) {
                        // In SIMPLE mode, the node is registered with the first account's
                        // serialized public key. On success the mode becomes WALLET, so later
                        // resumes skip this branch.
                        val account: WalletAccount<*, *> = accounts.get(0)
                        registerNodeRequest(activity, null, account.getPublicKeySerialized(), false,
                                { ->
                                    setMode(Mode.WALLET, velviTorApplication)
                                    // The view may no longer exist when the success callback runs,
                                    // so view? is used instead of requireView.
                                    view?.findViewById<ConstraintLayout>(R.id.createAccountBlock)?.let {it.visibility = View.GONE }
                                    FirebaseHelper.init(activity)
                                },
                                { error: String ->
                                    showError(error)
                                }
                        )
                    }

                    // Старт сервиса обмена сообщениями
                    activity.startService(Intent(activity, UserMessagesService::class.java))
                }
            }


            // This covers resumes that start already in WALLET mode. If registration finishes
            // after this line, its success callback hides the block instead.
            if (velviTorApplication.getMode() == Mode.WALLET) {
                requireView().findViewById<ConstraintLayout>(R.id.createAccountBlock)?.let {it.visibility = View.GONE }
            }

            checkCryptoCover(activity)
        }
    }

    /**
     * Reads the stored CryptoCover record through a callback. A null record or a detached fragment
     * changes nothing. When enabled, the icon switches to its "on" drawable and the stored profit
     * is published. When disabled, profit is set to 0, which the onViewCreated observer shows as a
     * zero value.
     */
    private fun checkCryptoCover(context: Context) {
        CryptoCoverDatabaseHolder.get(context, object : CryptoCoverDatabaseHolder.IDataListener {
            override fun onResult(data: CryptoCover?) {
                activity?.let {
                    if (data != null) {
                        val model = ViewModelProviders.of(it).get(CryptoCoverViewModel::class.java)
                        if (data!!.enabled) {
                            view?.findViewById<TextView>(R.id.home_icon)?.setBackground(context.getDrawable(R.drawable.home_icon_on))
                            model.getProfit().setValue(data.profit)
                        } else {
                            model.getProfit().setValue(0)
                        }
                    }
                }
            }
        })
    }


    //проверка срока действия сертификата подписки
        private fun checkCertificate(context: Context) {
            // A cached expiry time under "SUB_CERT_NOT_AFTER" takes priority over fetching the
            // certificate. The cached path only toggles the expiry layout. The fetched path also
            // toggles the region row and the automatic entry point label.
            val preferences = PreferenceManager.getDefaultSharedPreferences(context)

            if (preferences != null && preferences.contains("SUB_CERT_NOT_AFTER")) {
                // The contains check above ensures the 0L default is never used as a real date.
                val notAfter = Date(preferences.getLong("SUB_CERT_NOT_AFTER", 0L))
                checkExpiredDate(notAfter)
            } else {
                PKIService.getSubCert(context, object : SubCertReceiver.Callback {
                    override fun onSuccess(subsCert: X509Certificate?) {
                        val activity = activity
                        if (activity != null) {
                            val model = ViewModelProviders.of(activity).get(WorkModeViewModel::class.java)

                            // A null certificate counts as expired. For example, if notAfter is
                            // one day ahead, compareTo returns a negative number, so the date is
                            // shown and the region row replaces the automatic entry point label.
                            if (subsCert != null && Date().compareTo(subsCert.notAfter) < 0) {
                                model.expiredDate.setValue(dateFormat.format(subsCert.notAfter))
                                requireView().findViewById<LinearLayout>(R.id.home_expired_layout).setVisibility(View.VISIBLE)
                                requireView().findViewById<LinearLayout>(R.id.linearlayout_region).setVisibility(View.VISIBLE)

                                requireView().findViewById<TextView>(R.id.vnn_entry_point_auto)?.setVisibility(View.GONE)
                            } else {
                                requireView().findViewById<LinearLayout>(R.id.home_expired_layout).setVisibility(View.GONE)
                                requireView().findViewById<LinearLayout>(R.id.linearlayout_region).setVisibility(View.GONE)
                                requireView().findViewById<TextView>(R.id.vnn_entry_point_auto).setVisibility(View.VISIBLE)
                            }
                        }
                    }

                    override fun onError(reason: String) {

                    }
                })
            }
        }


    private fun checkExpiredDate(notAfter: Date) {
        val activity = activity
        if (activity != null) {
            val model = ViewModelProviders.of(activity).get(WorkModeViewModel::class.java)

            // The subscription counts as valid only while now is strictly before notAfter. At the
            // exact expiry instant compareTo returns 0, so the layout is hidden. This path leaves
            // the region row and entry point label as they are.
            if (Date().compareTo(notAfter) < 0) {
                model.expiredDate.setValue(dateFormat.format(notAfter))
                requireView().findViewById<LinearLayout>(R.id.home_expired_layout).setVisibility(View.VISIBLE)
            } else {
                requireView().findViewById<LinearLayout>(R.id.home_expired_layout).setVisibility(View.GONE)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater) {
        inflater.inflate(R.menu.mfc_home_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // About and the help slider each open an activity and consume the click. Any other item
        // goes to the default handling.
        return when (item.itemId) {
            R.id.action_about -> {
                startActivity(Intent(activity, AboutActivity::class.java))
                true
            }
            R.id.action_slider -> {
                startActivity(Intent(activity, HelpActivity::class.java))
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * Saves the pick under "VNN_REGION_FOR_LOAD", which is separate from the "VNN_REGION_LOADED"
     * key read here. The pick is acted on only if it differs from the loaded region or the VNN is
     * off. For example, with "DEU" loaded, "DEU" picked and the VNN on, the edit is never
     * committed and nothing changes.
     */
    override fun onRegionClicked(selectedRegionId: String) {
        val ctx = context
        if (ctx != null) {
            val pref = PreferenceManager.getDefaultSharedPreferences(context)
            // Defaults to "FREE" here, so with no loaded region any pick other than "FREE" counts
            // as a change.
            val currentRegion = pref.getString("VNN_REGION_LOADED", "FREE")
            val editor = pref.edit().putString("VNN_REGION_FOR_LOAD", selectedRegionId)

            if (currentRegion != selectedRegionId || VnnClient.getVnnState().value == VNNState.VNN_OFF) {
                // commit writes synchronously and returns whether it succeeded. The reconnect and
                // the label update happen only after a successful write, so the new region is
                // stored before reconnecting.
                if (editor.commit()) {
                    // Reconnects only when the VNN is on or in error. When it is off, the pick is
                    // simply stored. The cast requires the host to be an ApplicationActivity.
                    if (VnnClient.getVnnState().value == VNNState.VNN_ON || VnnClient.getVnnState().value == VNNState.VNN_ERROR) {
                        (activity as ApplicationActivity).vnnReconnect()
                    }

                    val textview = requireView().findViewById<TextView>(R.id.textview_region)
                    textview.setText(RegionId.translate(selectedRegionId, ctx))
                }
            }
        }
    }
}
