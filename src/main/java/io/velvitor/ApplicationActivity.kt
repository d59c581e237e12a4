package io.velvitor

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Base64
import android.view.View
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import com.mfcoin.core.wallet.WalletPocketHD
import io.reactivex.disposables.CompositeDisposable
import io.velvitor.fragment.messenger.channels.ChannelsFragment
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
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.PrivateKeyRecord
import io.velvitor.security.crypto.DH
import io.velvitor.security.service.PKIService
import io.velvitor.transport.FirebaseHelper
import javax.crypto.interfaces.DHPrivateKey
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class ApplicationActivity : AppCompatActivity(), IMessengerService, ChatMessageController.ProfileProvider {

	val navigationState = NavigationState
	private val disposables = CompositeDisposable()

	// the messenger's bound services
	var userMessageService: IUserMessagesService? = null
	var supportMessageService: ISupportMessageService? = null
	private val messengerConnections = ArrayList<ServiceConnection>()
	private val userMessageServiceConnection = object : ServiceConnection {
		override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
			userMessageService = IUserMessagesService.Stub.asInterface(service)
		}

		override fun onServiceDisconnected(name: ComponentName?) {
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
		// the support chat once the app is signed in, the user's messages once the wallet's account is
		disposables.add(FirebaseHelper.appUidObservable.filter { it.isNotEmpty() }.firstElement()
			.subscribe { bindMessengerService(SupportMessageService::class.java, supportMessageServiceConnection) })
		disposables.add(FirebaseHelper.accUidObservable.filter { it.isNotEmpty() }.firstElement()
			.subscribe { bindMessengerService(UserMessagesService::class.java, userMessageServiceConnection) })
		val messengerItem = findViewById<MenuItem>(R.id.menu_item_messenger)
		NotificationHelper.chatMessageCount.observe(this, Observer { messengerItem.setItemCount(it?.values?.sum() ?: 0) })
		// the messenger item opens the channel list, a tapped notification the chat it tells of
		messengerItem.setOnClickListener { openMessenger(null) }
		disposables.add(NotificationState.subject.filter { it == NotificationState.State.OPEN_CHAT_FROM_NOTIFY }
			.subscribe { openMessenger(NotificationState.channelId) })
	}

	private fun openMessenger(channelId: String?) {
		val fragment = ChannelsFragment()
		channelId?.let { fragment.arguments = Bundle().apply { putString("channelId", it) } }
		supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss()
	}

	private fun bindMessengerService(service: Class<*>, connection: ServiceConnection) {
		if (bindService(Intent(this, service), connection, Context.BIND_AUTO_CREATE)) messengerConnections.add(connection)
	}

	fun sendPublicKeyNotify() {
		val pref = PreferenceManager.getDefaultSharedPreferences(this)
		if (!pref.getBoolean("firebaseIdSent", false)) PKIService.getPublicKey(this, ApplicationActivitySendPublicKeyNotifyClosure(this, pref))
	}

	override val context: Context
		get() = this

	override fun subscribeUserProfile(uid: String) { userMessageService?.subscribeUserProfile(uid) }

	override fun subscribeGroupProfile(profileUid: String) { userMessageService?.subscribeGroupProfile(profileUid) }

	override fun subscribeForChannel(record: AddressBookRecord) { record.chatUid?.let { userMessageService?.subscribeForChannel(it) } }

	override fun getWalletAccount(): WalletPocketHD? = (application as VelviTorApplication).allAccounts.firstOrNull() as? WalletPocketHD

	// Diffie-Hellman: keeps the private part until the contact answers with its public key
	override fun sendKeyRequest(contactWallet: String) {
		doAsync {
			val keyPair = DH.getKeyPair()
			DatabaseHolder.database.privateKeyRecordDao.insert(PrivateKeyRecord(contactWallet, (keyPair.private as DHPrivateKey).x.toString()))
			val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
			onComplete { userMessageService?.sendConnectionRequest(contactWallet, publicKey) }
		}
	}

	override fun sendPublicKeyRequest(contactWallet: String, channelRoomRecordUid: String) { userMessageService?.sendPublicKeyRequest(contactWallet, channelRoomRecordUid) }

	override fun sendUserMessage(channel: String, message: String, userId: String) {
		doAsync(task = ApplicationActivitySendUserMessageClosure(this, userId, channel, message))
	}

	override fun deleteChannel(myId: String, userId: String) { userMessageService?.deleteChannel(myId, userId) }

	override fun getUserProfile(userId: String, cb: IUserProfileCallBack) { userMessageService?.getUserProfile(userId, cb) }

	override fun creteBackup() { userMessageService?.createBackup() }

	override fun getGroupChatProfiles(channel: String, cb: IGroupChatProfilesCallBack) { userMessageService?.getGroupChatProfiles(channel, cb) }

	override fun setLastReadUserMessageTime(chatId: String, time: Long) { userMessageService?.setLastReadMessageTime(chatId, time) }

	override fun deleteUserMessage(channel: String, key: String) { userMessageService?.deleteMessage(channel, key) }

	override fun setAvatar(userId: String, value: String, cb: IServiceCallBack) { userMessageService?.setAvatar(userId, value) }

	override fun setNickname(userId: String, value: String, cb: IServiceCallBack) { userMessageService?.setNickName(userId, value, cb) }

	override fun setGroupChatProfile(chatId: String, nick: String, avatar: String, cb: IServiceCallBack) { userMessageService?.setGroupChatProfile(chatId, nick, avatar, cb) }

	override fun findByNickName(nickname: String, cb: IUserMetadataCallBack) { userMessageService?.findByNickname(nickname, cb) }

	override fun sendSupportMessage(channel: String, message: String) { supportMessageService?.sendMessage(channel, message) }

	override fun deleteSupportMessage(channel: String, key: String) { supportMessageService?.deleteMessage(channel, key) }

	override fun onDestroy() {
		messengerConnections.forEach { unbindService(it) }
		disposables.clear()
		super.onDestroy()
	}
}
