package io.velvitor

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.View
import android.preference.PreferenceManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.android.billingclient.api.BillingClient
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.mfcoin.core.wallet.WalletPocketHD
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.billing.BillingManager
import io.velvitor.fragment.info.AppDownloadListener
import io.velvitor.fragment.info.BrowserChooseFragment
import io.velvitor.fragment.info.VnnSettingsFragment
import io.velvitor.fragment.messenger.channels.ChannelsFragment
import io.velvitor.fragment.payment.PaymentFragment
import io.velvitor.fragment.payment.viewmodel.WorkModeViewModel
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.IGroupChatProfilesCallBack
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.ISupportMessageService
import io.velvitor.messenger.IUserMessagesService
import io.velvitor.messenger.IUserMetadataCallBack
import io.velvitor.messenger.IUserProfileCallBack
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.messenger.service.IMessengerService
import io.velvitor.messenger.service.SupportMessageService
import io.velvitor.messenger.service.UserMessagesService
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.navigation.MFNavigationView
import io.velvitor.navigation.MenuItem
import io.velvitor.navigation.NavigationState
import io.velvitor.payment.IGoogleSignInRequestListener
import io.velvitor.payment.IPayPlayUiEvent
import io.velvitor.payment.PayManager
import io.velvitor.payment.ProductHelper
import io.velvitor.payment.PurchaseType
import io.velvitor.payment.viewmodel.BalanceViewModel
import io.velvitor.payment.viewmodel.GoogleSignInAccountViewModel
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.PrivateKeyRecord
import io.velvitor.security.crypto.DH
import io.velvitor.security.service.PKIService
import io.velvitor.transport.FirebaseHelper
import io.velvitor.transport.FirebaseTransportService
import io.velvitor.vnn.ConfigurationManager
import io.velvitor.vnn.SimpleVnnProvider
import io.velvitor.vnn.client.Vnn
import io.velvitor.vnn.client.VnnClient
import io.velvitor.vnn.client.VnnClient.Companion.VNNMode
import io.velvitor.vnn.client.VnnClient.Companion.VNNState
import io.velvitor.vnn.client.VnnConsumer
import javax.crypto.interfaces.DHPrivateKey
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

/**
 * The single host activity. The bottom bar swaps fragments into R.id.content, and the activity
 * relays messenger, payment and VNN events to the bound services and managers.
 */
class ApplicationActivity : AppCompatActivity(), IMessengerService, ChatMessageController.ProfileProvider, IPayPlayUiEvent,
	IGoogleSignInRequestListener, VnnConsumer, ConfigurationManager.IConfigurationListener {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()
	override var payManager: PayManager? = null

	// the messenger's bound services
	var userMessageService: IUserMessagesService? = null
	var supportMessageService: ISupportMessageService? = null
	/**
	 * Holds only connections whose bindService returned true, so onDestroy unbinds exactly those.
	 */
	private val messengerConnections = ArrayList<ServiceConnection>()
	private val userMessageServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			// Until this runs, every call made through userMessageService is skipped by the ?.
			// operator.
			userMessageService = IUserMessagesService.Stub.asInterface(service)
		}

		override fun onServiceDisconnected(name: ComponentName?) {
			// After a disconnect, calls are dropped until the service connects again.
			userMessageService = null
		}
	}
	private val supportMessageServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			supportMessageService = ISupportMessageService.Stub.asInterface(service)
		}

		override fun onServiceDisconnected(name: ComponentName?) {
			supportMessageService = null
		}
	}
	// the VNN: its mode dialog, the provider that turns it on and off, the pages waiting for an installed app
	val chooseModeDialog by lazy(ApplicationActivityVnnModeDialogFactory)
	lateinit var vnnProvider: SimpleVnnProvider
	private val downloadListeners = ArrayList<AppDownloadListener>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_application)
		val navigationView = findViewById<MFNavigationView>(R.id.bottom_navigator)
		// The bottom bar follows NavigationState. The subscription ends in onDestroy through
		// disposables.
		disposables.add(navigationState.getSubject().subscribe { navigationView.setActiveItem(it) })
		val walletItem = findViewById<View>(R.id.menu_item_wallet)
		// The wallet is made the primary navigation fragment, so back presses reach its child
		// fragments first.
		walletItem.setOnClickListener { WalletFragment().let { supportFragmentManager.beginTransaction().replace(R.id.content, it).setPrimaryNavigationFragment(it).commit() } }
		findViewById<View>(R.id.menu_item_payment).setOnClickListener { supportFragmentManager.beginTransaction().replace(R.id.content, PaymentFragment()).commit() }
		findViewById<View>(R.id.menu_item_info).setOnClickListener { supportFragmentManager.beginTransaction().replace(R.id.content, BrowserChooseFragment()).commit() }
		payManager = PayManager.getInstance(this)
		// a coin URI (mfcoin:) handed to the app opens the wallet's send screen filled in
		intent.data?.takeIf { it.scheme == "mfcoin" }?.let {
			// The state is put before the click, so MAKE_PAYMENT and the URI are already in place
			// when the wallet fragment starts.
			navigationState.putState(NavigationState.State.MAKE_PAYMENT, it.toString())
			walletItem.performClick()
		}
		// home: the choice of log in / create until registered, then the home screen (tag "root")
		val homeItem = findViewById<View>(R.id.menu_item_home)
		homeItem.setOnClickListener(ApplicationActivityHomeItemClickListener(this, application as VelviTorApplication))
		// Home opens only on a fresh start without a coin URI. On recreation the fragment manager
		// restores the shown fragment, and a coin URI has already opened the wallet.
		if (savedInstanceState == null && intent.data?.scheme != "mfcoin") homeItem.performClick()
		// the app signs in with its own key (registration's requests need it), the public key is sent once registered
		FirebaseHelper.init(this)
		// Nothing is sent before registration. Once firebaseIdSent is true, sendPublicKeyNotify
		// does nothing, so repeated calls are harmless.
		if ((application as VelviTorApplication).mode != Mode.INIT) sendPublicKeyNotify()
		// ConfigurationManager reports server changes back through onCurrentServerChanged.
		vnnProvider = SimpleVnnProvider(this, PreferenceManager.getDefaultSharedPreferences(this), ConfigurationManager(this, this))
		// a tap on the VNN notification opens the mode dialog
		disposables.add(NotificationState.subject.filter { it == NotificationState.State.OPEN_VNN_DIALOG }.subscribe { showChooseModeDialog() })
		// the support chat once the app is signed in, the user's messages once the wallet's account is
		disposables.add(FirebaseHelper.appUidObservable.filter { it.isNotEmpty() }.firstElement()
			.subscribe { bindMessengerService(SupportMessageService::class.java, supportMessageServiceConnection) })
		disposables.add(FirebaseHelper.accUidObservable.filter { it.isNotEmpty() }.firstElement()
			.subscribe { bindMessengerService(UserMessagesService::class.java, userMessageServiceConnection) })
		val messengerItem = findViewById<MenuItem>(R.id.menu_item_messenger)
		// The badge shows the sum of unread counts over all chats. A null map gives 0.
		NotificationHelper.chatMessageCount.observe(this, Observer { messengerItem.setItemCount(it?.values?.sum() ?: 0) })
		// the messenger item opens the channel list, a tapped notification the chat it tells of
		messengerItem.setOnClickListener { openMessenger(null) }
		disposables.add(NotificationState.subject.filter { it == NotificationState.State.OPEN_CHAT_FROM_NOTIFY }
			.subscribe { openMessenger(NotificationState.channelId) })
	}

	/**
	 * commitAllowingStateLoss lets this run from a notification event even after the state is
	 * saved.
	 */
	private fun openMessenger(channelId: String?) {
		val fragment = ChannelsFragment()
		// Without a channelId, only the channel list opens.
		channelId?.let { fragment.arguments = Bundle().apply { putString("channelId", it) } }
		supportFragmentManager.beginTransaction().replace(R.id.content, fragment).setPrimaryNavigationFragment(fragment).commitAllowingStateLoss()
	}

	private fun bindMessengerService(service: Class<*>, connection: ServiceConnection) {
		if (bindService(Intent(this, service), connection, Context.BIND_AUTO_CREATE)) messengerConnections.add(connection)
	}

	fun sendPublicKeyNotify() {
		val pref = PreferenceManager.getDefaultSharedPreferences(this)
		// The key is fetched only while firebaseIdSent is false.
		if (!pref.getBoolean("firebaseIdSent", false)) PKIService.getPublicKey(this, ApplicationActivitySendPublicKeyNotifyCallback(this, pref))
	}

	override fun subscribeUserProfile(uid: String) { userMessageService?.subscribeUserProfile(uid) }

	override fun subscribeGroupProfile(profileUid: String) { userMessageService?.subscribeGroupProfile(profileUid) }

	override fun subscribeForChannel(record: AddressBookRecord) { record.chatUid?.let { userMessageService?.subscribeForChannel(it) } }

	/**
	 * Only the first account counts, and only when it is a WalletPocketHD; otherwise the result is
	 * null.
	 */
	override fun getWalletAccount(): WalletPocketHD? = (application as VelviTorApplication).allAccounts.firstOrNull() as? WalletPocketHD

	// Diffie-Hellman: keeps the private part until the contact answers with its public key
	override fun sendKeyRequest(contactWallet: String) {
		// Key generation and the insert run off the main thread. onComplete sends the request back
		// on the main thread.
		doAsync {
			val keyPair = DH.getKeyPair()
			// The private value x is stored as a decimal string, keyed by the contact's wallet.
			DatabaseHolder.database.privateKeyRecordDao.insert(PrivateKeyRecord(contactWallet, (keyPair.private as DHPrivateKey).x.toString()))
			// NO_WRAP keeps the encoded public key on one line.
			val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
			// If the service is not bound yet, the request is not sent, but the private key stays
			// stored.
			onComplete { userMessageService?.sendConnectionRequest(contactWallet, publicKey) }
		}
	}

	override fun sendPublicKeyRequest(contactWallet: String, channelRoomRecordUid: String) { userMessageService?.sendPublicKeyRequest(contactWallet, channelRoomRecordUid) }

	override fun sendUserMessage(channel: String, message: String, userId: String) {
		// The task reads the address book off the main thread.
		doAsync(task = ApplicationActivitySendUserMessageTask(this, userId, channel, message))
	}

	override fun deleteChannel(myId: String, userId: String) { userMessageService?.deleteChannel(myId, userId) }

	override fun getUserProfile(userId: String, cb: IUserProfileCallBack) { userMessageService?.getUserProfile(userId, cb) }

	override fun createBackup() { userMessageService?.createBackup() }

	override fun getGroupChatProfiles(channel: String, cb: IGroupChatProfilesCallBack) { userMessageService?.getGroupChatProfiles(channel, cb) }

	override fun setLastReadUserMessageTime(chatId: String, time: Long) { userMessageService?.setLastReadMessageTime(chatId, time) }

	override fun deleteUserMessage(channel: String, key: String) { userMessageService?.deleteMessage(channel, key) }

	override fun setAvatar(userId: String, value: String, cb: IServiceCallBack) { userMessageService?.setAvatar(userId, value, cb) }

	override fun setNickname(userId: String, value: String, cb: IServiceCallBack) { userMessageService?.setNickName(userId, value, cb) }

	override fun setGroupChatProfile(chatId: String, nick: String, avatar: String, cb: IServiceCallBack) { userMessageService?.setGroupChatProfile(chatId, nick, avatar, cb) }

	override fun findByNickName(nickname: String, cb: IUserMetadataCallBack) { userMessageService?.findByNickname(nickname, cb) }

	override fun sendSupportMessage(channel: String, message: String) { supportMessageService?.sendMessage(channel, message) }

	override fun deleteSupportMessage(channel: String, key: String) { supportMessageService?.deleteMessage(channel, key) }

	// "all traffic" only while the subscription certificate is valid
	private fun showChooseModeDialog() =
		PKIService.getSubCert(this, ApplicationActivitySubCertCallback(ApplicationActivityHomeItemClickListener(this, application as VelviTorApplication)))

	fun vnnReconnect() = vnnProvider.reconnect()

	fun addDownloadListener(listener: AppDownloadListener) {
		downloadListeners.add(listener)
	}

	override val context: Activity
		get() = this

	override fun getApplicationId(): String = packageName

	override fun onOpenVpnConnecting() = setVnnState(VNNState.VNN_CONNECTING, R.string.connecting)

	/**
	 * The label tells whether all traffic or only the app goes through the VNN.
	 */
	override fun onOpenVpnConnected() =
		setVnnState(VNNState.VNN_ON, if (VnnClient.vnnMode.value == VNNMode.VNN_ALL) R.string.enable_for_all else R.string.enable_for_app)

	// an error stays shown after the disconnect, until the VNN is turned off or on again
	override fun onOpenVpnDisconnected() {
		if (VnnClient.vnnState.value != VNNState.VNN_ERROR) setVnnState(VNNState.VNN_OFF, R.string.vnn_off)
	}

	override fun onVpnError(code: Int, message: String) {
		// Code and message go on separate lines, e.g. 2 and "timeout" give "2\ntimeout".
		VnnClient.errorMessage.value = "$code\n$message"
		setVnnState(VNNState.VNN_ERROR, R.string.vnn_error)
	}

	private fun setVnnState(state: VNNState, workMode: Int) {
		VnnClient.vnnState.value = state
		// Every state except CONNECTING ends the loading indicator.
		if (state != VNNState.VNN_CONNECTING) VnnClient.loading.value = false
		// workMode is a string resource id. Its text is what gets stored.
		ViewModelProviders.of(this).get(WorkModeViewModel::class.java).workMode.value = getString(workMode)
	}

	override fun onCurrentServerChanged(regionId: String) {
		CurrentServerViewModel.setCurrentRegionId(regionId)
		// The region is also kept in preferences under VNN_REGION_LOADED.
		PreferenceManager.getDefaultSharedPreferences(this).edit().putString("VNN_REGION_LOADED", regionId).apply()
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		when (requestCode) {
			// The account is read back from GoogleSignIn, not from data.
			SIGN_IN -> ViewModelProviders.of(this).get(GoogleSignInAccountViewModel::class.java).account.value = GoogleSignIn.getLastSignedInAccount(this)
			Vnn.PREPARE_VPN_SERVICE -> vnnProvider.onActivityResult(requestCode, resultCode)
			// After an install attempt, every registered page reloads its application list.
			VnnSettingsFragment.INSTALL_APK -> downloadListeners.forEach { it.reload() }
		}
	}

	override fun onDestroy() {
		// Unbinds only the connections recorded by bindMessengerService.
		messengerConnections.forEach { unbindService(it) }
		disposables.clear()
		// Releases the PayManager and clears the property through a property reference, so the
		// activity holds no released instance.
		with(ApplicationActivityPayManagerProperty(this)) {
			get()?.onDestroy()
			set(null)
		}
		super.onDestroy()
	}

	// Payments: the payment fragments' events, Google sign-in

	override fun showAlertDialog(title: String, message: String?): AlertDialog {
		val dialog = AlertDialog.Builder(this).setTitle(title).setMessage(message)
			.setPositiveButton(android.R.string.ok, ApplicationActivityEmptyDialogClickListener).create()
		// show() is posted to the UI thread, so this may be called from any thread. The dialog is
		// returned before it shows.
		runOnUiThread(ApplicationActivityShowDialogRunnable(dialog))
		return dialog
	}

	override fun getBalance() {
		(application as VelviTorApplication).allAccounts.firstOrNull()?.let {
			ViewModelProviders.of(this).get(BalanceViewModel::class.java).balance.value = it.balance
		}
	}

	override fun onLoadProductEvent(type: FirebaseTransportService.ProductType) {
		// A new BillingManager whose purchase updates are ignored; only product loading is used
		// here.
		val billingManager = BillingManager(this, ApplicationActivityEmptyPurchasesListener)
		// Requires payManager, which is set in onCreate and cleared in onDestroy.
		ProductHelper(this, billingManager, payManager!!.productHelper.listener).load(BillingClient.SkuType.INAPP, type)
	}

	override fun onStartPurchaseFlowEvent(productType: String, productId: String, displayTitle: String, purchaseType: PurchaseType,
										  priceAmountMicros: Long, priceCurrencyCode: String, token: String) {
		// Purchase-flow orders always show the order and carry the token.
		payManager?.onOrderRequest(productType, productId, displayTitle, purchaseType, priceAmountMicros, priceCurrencyCode, true, token)
	}

	override fun onCreateOrderRequest(skuType: String, productId: String, localizedName: String, purchaseType: PurchaseType,
									  price: Long, currencyCode: String, showOrder: Boolean) {
		payManager?.onOrderRequest(skuType, productId, localizedName, purchaseType, price, currencyCode, showOrder)
	}

	override fun onCancelSubscriptionEvent() {
		// Cancellation needs the public key first; the callback sends the request.
		PKIService.getPublicKey(this, ApplicationActivityCancelSubscriptionCallback(this))
	}

	override fun onSignInEvent() {
		payManager?.signIn()
	}

	/**
	 * Same as onSignInEvent: both start the PayManager sign-in.
	 */
	override fun onAccountRequestEvent() {
		payManager?.signIn()
	}

}
