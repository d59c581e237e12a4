package io.velvitor

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.fragment.info.AppDownloadListener
import io.velvitor.fragment.info.VnnSettingsFragment
import io.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.SubCertReceiver
import io.velvitor.transport.FirebaseHelper
import io.velvitor.vnn.ConfigurationManager
import io.velvitor.vnn.SimpleVnnProvider
import io.velvitor.vnn.client.Vnn
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClient.Companion.VNNMode
import io.velvitor.vnn.client.VnnClient.Companion.VNNState
import io.velvitor.vnn.client.VnnConsumer
import java.security.cert.X509Certificate
import java.util.Date

class ApplicationActivity : AppCompatActivity(), VnnConsumer, ConfigurationManager.IConfigurationListener {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()
	// the VNN: its mode dialog, the provider that turns it on and off, the pages waiting for an installed app
	val chooseModeDialog by lazy(ApplicationActivityChooseModeDialogClosure2)
	lateinit var vnnProvider: SimpleVnnProvider
	private val downloadListeners = ArrayList<AppDownloadListener>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_application)
		val navigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
		disposables.add(navigationState.getSubject().subscribe { navigationView.setActiveItem(it) })
		val walletItem = findViewById<View>(R.id.menu_item_wallet)
		walletItem.setOnClickListener { supportFragmentManager.beginTransaction().replace(R.id.content, WalletFragment()).commit() }
		// a coin URI (mfcoin:) handed to the app opens the wallet's send screen filled in
		intent.data?.takeIf { it.scheme == "mfcoin" }?.let {
			navigationState.putState(NavigationState.State.MAKE_PAYMENT, it.toString())
			walletItem.performClick()
		}
		if ((application as VelviTorApplication).mode != Mode.INIT) {
			FirebaseHelper.init(this)
			sendPublicKeyNotify()
		}
		vnnProvider = SimpleVnnProvider(this, PreferenceManager.getDefaultSharedPreferences(this), ConfigurationManager(this, this))
		// a tap on the VNN notification opens the mode dialog
		disposables.add(NotificationState.subject.filter { it == NotificationState.State.OPEN_VNN_DIALOG }.subscribe { showChooseModeDialog() })
	}

	fun sendPublicKeyNotify() {
		val pref = PreferenceManager.getDefaultSharedPreferences(this)
		if (!pref.getBoolean("firebaseIdSent", false)) PKIService.getPublicKey(this, ApplicationActivitySendPublicKeyNotifyClosure(this, pref))
	}

	// "all traffic" only while the subscription certificate is valid
	private fun showChooseModeDialog() = PKIService.getSubCert(this, object : SubCertReceiver.Callback {
		override fun onSuccess(subsCert: X509Certificate?) {
			if (!(chooseModeDialog.isAdded || chooseModeDialog.isVisible)) {
				chooseModeDialog.init(vnnProvider, subsCert != null && Date() < subsCert.notAfter)
				chooseModeDialog.showNow(supportFragmentManager, "chooseModeDialogTag")
			}
		}

		override fun onError(error: String) {}
	})

	fun vnnReconnect() = vnnProvider.reconnect()

	fun addDownloadListener(listener: AppDownloadListener) {
		downloadListeners.add(listener)
	}

	override val context: Activity
		get() = this

	override fun getApplicationId(): String = packageName

	override fun onOpenVpnConnecting() = setVnnState(VNNState.VNN_CONNECTING, R.string.connecting)

	override fun onOpenVpnConnected() =
		setVnnState(VNNState.VNN_ON, if (VnnClient.vnnMode.value == VNNMode.VNN_ALL) R.string.enable_for_all else R.string.enable_for_app)

	// an error stays shown after the disconnect, until the VNN is turned off or on again
	override fun onOpenVpnDisconnected() {
		if (VnnClient.vnnState.value != VNNState.VNN_ERROR) setVnnState(VNNState.VNN_OFF, R.string.vnn_off)
	}

	override fun onVpnError(code: Int, message: String) {
		VnnClient.errorMessage.value = "$code\n$message"
		setVnnState(VNNState.VNN_ERROR, R.string.vnn_error)
	}

	private fun setVnnState(state: VNNState, workMode: Int) {
		VnnClient.vnnState.value = state
		if (state != VNNState.VNN_CONNECTING) VnnClient.loading.value = false
		ViewModelProviders.of(this).get(WorkModeViewModel::class.java).workMode.value = getString(workMode)
	}

	override fun onCurrentServerChanged(regionId: String) {
		CurrentServerViewModel.setCurrentRegionId(regionId)
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("VNN_REGION_LOADED", regionId).apply()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			Vnn.PREPARE_VPN_SERVICE -> vnnProvider.onActivityResult(requestCode, resultCode)
			VnnSettingsFragment.INSTALL_APK -> downloadListeners.forEach { it.reload() }
		}
	}

	override fun onDestroy() {
		disposables.clear()
		super.onDestroy()
	}
}
