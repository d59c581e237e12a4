package io.velvitor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.billing.BillingManager
import io.velvitor.fragment.payment.PaymentFragment
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.NavigationState
import io.velvitor.payment.IGoogleSignInRequestListener
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.PayManager
import io.velvitor.payment.ProductHelper
import io.velvitor.payment.PurchaseType
import io.velvitor.payment.viewmodel.BalanceViewModel
import io.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import io.velvitor.security.service.PKIService
import io.velvitor.transport.FirebaseHelper
import io.velvitor.transport.FirebaseTransportService

class ApplicationActivity : AppCompatActivity(), IPayPlayUiEvent, IGoogleSignInRequestListener {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()
	override var payManager: PayManager? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_application)
		val navigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
		disposables.add(navigationState.getSubject().subscribe { navigationView.setActiveItem(it) })
		val walletItem = findViewById<View>(R.id.menu_item_wallet)
		walletItem.setOnClickListener { supportFragmentManager.beginTransaction().replace(R.id.content, WalletFragment()).commit() }
		findViewById<View>(R.id.menu_item_payment).setOnClickListener { supportFragmentManager.beginTransaction().replace(R.id.content, PaymentFragment()).commit() }
		payManager = PayManager.getInstance(this)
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
		with(ApplicationActivityOnDestroyClosure(this)) {
			get()?.onDestroy()
			set(null)
		}
		super.onDestroy()
	}

	// Payments: the payment fragments' events, Google sign-in

	override fun showAlertDialog(title: String, message: String?): AlertDialog {
		val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message)
			.setPositiveButton(android.R.string.ok, ApplicationActivityShowAlertDialogClosure).create()
		runOnUiThread(ApplicationActivityShowAlertDialogClosure2(dialog))
		return dialog
	}

	override fun getBalance() {
		(application as VelviTorApplication).allAccounts.firstOrNull()?.let {
			ViewModelProviders.of(this).get(BalanceViewModel::class.java).balance.value = it.balance
		}
	}

	override fun onLoadProductEvent(type: FirebaseTransportService.ProductType) {
		val billingManager = BillingManager(this, ApplicationActivityOnLoadProductEventBillingManagerClosure)
		ProductHelper(this, billingManager, payManager!!.productHelper.listener).load(BillingClient.SkuType.INAPP, type)
	}

	override fun onStartPurchaseFlowEvent(productType: String, productId: String, displayTitle: String, purchaseType: PurchaseType,
										  priceAmountMicros: Long, priceCurrencyCode: String, token: String) {
		payManager?.onOrderRequest(productType, productId, displayTitle, purchaseType, priceAmountMicros, priceCurrencyCode, true, token)
	}

	override fun onCreateOrderRequest(skuType: String, productId: String, localizedName: String, purchaseType: PurchaseType,
									  price: Long, currencyCode: String, showOrder: Boolean) {
		payManager?.onOrderRequest(skuType, productId, localizedName, purchaseType, price, currencyCode, showOrder)
	}

	override fun onCancelSubscriptionEvent() {
		PKIService.getPublicKey(this, ApplicationActivityOnCancelSubscriptionEventClosure(this))
	}

	/** The VPN goes to the region [regionId]. */
	fun onCurrentServerChanged(regionId: String) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("VNN_REGION_LOADED", regionId).apply()
	}

	override fun onSignInEvent() {
		payManager?.signIn()
	}

	override fun onAccountRequestEvent() {
		payManager?.signIn()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == SIGN_IN) {
			ViewModelProviders.of(this).get(GoogleSignInAccountViewModel::class.java).account.value = GoogleSignIn.getLastSignedInAccount(this)
		}
	}
}
