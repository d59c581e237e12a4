package io.velvitor

import android.os.Bundle
import android.view.View
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState
import io.velvitor.security.service.PKIService
import io.velvitor.transport.FirebaseHelper

class ApplicationActivity : AppCompatActivity() {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()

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
	}

	fun sendPublicKeyNotify() {
		val pref = PreferenceManager.getDefaultSharedPreferences(this)
		if (!pref.getBoolean("firebaseIdSent", false)) PKIService.getPublicKey(this, ApplicationActivitySendPublicKeyNotifyClosure(this, pref))
	}

	override fun onDestroy() {
		disposables.clear()
		super.onDestroy()
	}
}
