/*
 * Drives UserMessagesService and SupportMessageService through ApplicationActivity, while the
 * other users' sides are written straight into the Firebase account database as their clients
 * would. start gives each test a fresh wallet, Firebase, empty Room tables and zeroed unread
 * counts before launch binds the services and sets up the activity; stop tears them down in that
 * order. Room calls go through the single io thread via db, and until polls for results that
 * arrive asynchronously. bob() runs a full key exchange that most tests build on: the shared DH
 * secret's SHA-256 is the chat id. The tests cover key exchange in both directions, malformed
 * requests, invitations, encrypted messages, notifications, nicknames, avatars and the address
 * book backup.
 */
package io.velvitor.messenger.service

import android.app.NotificationManager
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.widget.TextView
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.mfcoin.core.wallet.Wallet
import io.velvitor.ApplicationActivity
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.awaitReply
import io.velvitor.bindable
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.read
import io.velvitor.runServices
import io.velvitor.until
import io.velvitor.security.crypto.AES
import io.velvitor.security.crypto.DH
import io.velvitor.security.crypto.RSA
import io.velvitor.server.RequestServer
import io.velvitor.transport.FirebaseHelper
import io.velvitor.wallet.Constants
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The messenger's services as ApplicationActivity binds them; the other users are written as their clients write. */
@RunWith(RobolectricTestRunner::class)
class MessengerServicesTest {

	/**
	 * Cast so the tests can replace the wallet and set the mode.
	 */
	private val app = RuntimeEnvironment.getApplication() as VelviTorApplication
	/**
	 * Single thread that db() submits Room work to, so queries run off the test's main thread.
	 */
	private val io = Executors.newSingleThreadExecutor()
	/**
	 * Account database where users/, chats/ and backup/ live in these tests.
	 */
	private lateinit var account: DatabaseReference
	/**
	 * This device's user id, used as the key under other users' request nodes.
	 */
	private lateinit var me: String
	/**
	 * Kept so stop and the backup test can destroy the same controllers that launch made.
	 */
	private lateinit var services: List<ServiceController<*>>
	private lateinit var controller: ActivityController<ApplicationActivity>
	/**
	 * A getter, so after launch() replaces the controller it returns the new activity.
	 */
	private val activity get() = controller.get()

	@Before
	fun start() {
		// A new mnemonic each test gives each run its own master key, and so its own backup path.
		app.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		app.mode = Mode.WALLET
		RequestServer.start(app)
		// the sign-in ApplicationActivity makes once registered, then the app starts afresh
		FirebaseHelper.init(app)
		runServices()
		DatabaseHolder.initialize(app)
		// Cleared so contacts and keys from an earlier test do not remain.
		db { DatabaseHolder.database.clearAllTables() }
		// chatMessageCount is shared state outside the database, so unread counts from earlier
		// tests would otherwise add to the badge.
		NotificationHelper.chatMessageCount.value!!.clear()
		account = FirebaseHelper.getDatabase(app, FirebaseHelper.ACC)
		me = ChatContext.getUserId(app)
		launch()
	}

	private fun launch() {
		// The services are made bindable before the activity is set up, so the activity binds to
		// them; runServices then lets their pending work run.
		services = listOf(bindable(UserMessagesService::class.java), bindable(SupportMessageService::class.java))
		controller = Robolectric.buildActivity(ApplicationActivity::class.java).setup()
		runServices()
	}

	@After
	fun stop() {
		// The activity goes first, then its services; the io thread is shut down last.
		controller.destroy()
		services.forEach { it.destroy() }
		io.shutdown()
	}

	/**
	 * Blocks until the block has run on io; a thrown exception comes back wrapped by Future.get.
	 */
	private fun <T> db(block: () -> T): T = io.submit(Callable(block)).get()

	/**
	 * Fixes the shared helper's first argument at 500 for every wait here; a null from check means
	 * keep waiting.
	 */
	private fun <T : Any> until(check: () -> T?): T = until(500, check)

	private fun contact(uid: String) = db { DatabaseHolder.database.addressBookRecordDao.read(uid) }

	/**
	 * NO_WRAP keeps the key on one line, in the form the clients write.
	 */
	private fun encoded(key: java.security.Key) = Base64.encodeToString(key.encoded, Base64.NO_WRAP)

	/**
	 * Decodes the other side's Base64 public key and combines it with our private key, so both
	 * sides reach the same secret bytes.
	 */
	private fun secretFrom(keys: java.security.KeyPair, publicKey: Any?) =
		DH.getSharedSecret(keys.private, DH.getPublicKey(Base64.decode(publicKey as String, Base64.DEFAULT)))

	/** Adds Bob as the contact dialog does and asks for his key; Bob's client answers. Gives Bob's id and secret. */
	private fun bob(): Pair<String, ByteArray> {
		// A random suffix keeps ids apart across tests sharing the database.
		val bob = "bob-" + UUID.randomUUID()
		db { DatabaseHolder.database.addressBookRecordDao.insert(AddressBookRecord(bob, nick = "Bob")) }
		activity.sendKeyRequest(bob)
		// The app writes its request under Bob's node, keyed by our id and the request type.
		val request = account.child("users/$bob/requests/$me/KEY_EXCHANGE")
		val sent = until { read(request).takeIf { it.exists() } }
		// The status stays NEW until Bob answers.
		assertEquals("NEW", sent.child("status").value)
		val keys = DH.getKeyPair()
		val secret = secretFrom(keys, sent.child("data").value)
		// Bob's answer overwrites the same node with status RESPONSE and his half of the key.
		request.setValue(mapOf("status" to "RESPONSE", "uid" to bob, "data" to encoded(keys.public)))
		// Waits until the controller has a channel under the secret's SHA-256, the chat id used
		// throughout.
		until { ChatMessageController.getChannel(DH.getSha256(secret)).value }
		return bob to secret
	}

	/**
	 * Errors come back prefixed "error: ", so one reply lambda can tell them from results.
	 */
	private fun callback(reply: (String?) -> Unit) = object : IServiceCallBack.Stub() {
		override fun returnResult(result: String?) = reply(result)
		override fun returnError(error: String?) = reply("error: $error")
	}

	@Test
	fun keyExchangesEitherWayEndWithTheSameSecret() {
		val (bob, secret) = bob()
		// The stored contact holds the same secret Bob derived, and its chatUid is that secret's
		// hash.
		assertArrayEquals(secret, contact(bob)!!.secret)
		assertEquals(DH.getSha256(secret), contact(bob)!!.chatUid)
		// After the exchange completes, no private key record is kept for Bob.
		assertNull(db { DatabaseHolder.database.privateKeyRecordDao.read(bob) })

		// Carol asks first: the service answers with its half and adds her
		val carol = "carol-" + UUID.randomUUID()
		val keys = DH.getKeyPair()
		val request = account.child("users/$me/requests/$carol/KEY_EXCHANGE")
		// Carol's request sits under our node with her half of the key as data.
		request.setValue(mapOf("status" to "NEW", "uid" to carol, "data" to encoded(keys.public), "auth" to "carol"))
		val answer = until { read(request).takeIf { it.child("status").value == "RESPONSE" } }
		// The secret Carol derives from the service's answer must equal the one saved on her
		// contact.
		assertArrayEquals(secretFrom(keys, answer.child("data").value), until { contact(carol)?.secret })
		// A contact added this way gets the default nickname string.
		assertEquals(app.getString(R.string.new_contact_name_default), contact(carol)!!.nick)
	}

	@Test
	fun aKeyExchangeRequestWithoutAUsableKeyIsPassedOver() {
		val carol = "carol-" + UUID.randomUUID()
		val dave = "dave-" + UUID.randomUUID()
		// Carol's request has no data field, and Dave's data is not a usable key.
		account.child("users/$me/requests/$carol/KEY_EXCHANGE").setValue(mapOf("status" to "NEW", "uid" to carol, "auth" to "carol"))
		account.child("users/$me/requests/$dave/KEY_EXCHANGE").setValue(mapOf("status" to "NEW", "uid" to dave, "data" to "abcde", "auth" to "dave"))
		runServices()
		// Dave's request is left at NEW, unanswered, and neither user becomes a contact.
		assertEquals("NEW", read(account.child("users/$me/requests/$dave/KEY_EXCHANGE/status")).value)
		assertNull(contact(carol))
		assertNull(contact(dave))
	}

	@Test
	fun aChatIsSharedOnlyWithAUserWhoseKeyWasAskedFor() {
		val (bob, _) = bob()
		// Mallory answers a request that was never made to her, naming Bob's chat
		val mallory = "mallory-" + UUID.randomUUID()
		val forged = account.child("users/$me/requests/$mallory/PUBLIC_KEY_REQUEST")
		// Mallory's node claims a RESPONSE with Bob's id as token, though no PUBLIC_KEY_REQUEST
		// was sent to her.
		forged.setValue(mapOf("data" to encoded(RSA.buildKeyPair().public), "status" to "RESPONSE", "auth" to "mallory", "token" to bob))
		// Waits until the service removes that node.
		until { read(forged).takeIf { !it.exists() } }

		val carol = "carol-" + UUID.randomUUID()
		activity.sendPublicKeyRequest(carol, bob)
		// The app writes a token into Carol's node, and her answer echoes it back.
		val token = until { read(account.child("users/$carol/requests/$me/PUBLIC_KEY_REQUEST/token")).value }
		account.child("users/$me/requests/$carol/PUBLIC_KEY_REQUEST")
			.setValue(mapOf("data" to encoded(RSA.buildKeyPair().public), "status" to "RESPONSE", "auth" to "carol", "token" to token))
		until { read(account.child("users/$carol/requests/$me/CHAT_INVITATION")).takeIf { it.exists() } }
		// The invitation goes to Carol, who was asked, and none goes to Mallory.
		assertFalse(read(account.child("users/$mallory/requests/$me/CHAT_INVITATION")).exists())
	}

	@Test
	fun messagesAreStoredEncryptedComeBackDecryptedAndAreDeleted() {
		val (bob, secret) = bob()
		val chat = DH.getSha256(secret)
		val shown = ArrayList<Message>()
		ChatMessageController.subscribeChannel(chat, this, activity)
		// Collects the non-null messages each emission shows for the chat.
		ChatMessageController.getChannelMessages(chat).observeForever { shown.addAll(it.orEmpty().filterNotNull()) }
		activity.sendUserMessage(chat, "hello", bob)
		val messages = account.child("chats/$chat/messages")
		val stored = until { read(messages).children.firstOrNull() }
		assertEquals(me, stored.child("user").value)
		// The user field holds our id, and the text is stored as Base64 AES ciphertext under the
		// key derived from the shared secret.
		assertEquals("hello", String(AES.decrypt(Base64.decode(stored.child("message").value as String, Base64.DEFAULT), AES.getSharedKey(secret))))
		// Matching by key ensures the shown message is the same one, decrypted.
		assertEquals("hello", until { shown.firstOrNull { it.key == stored.key } }.message)

		activity.deleteUserMessage(chat, stored.key!!)
		// It was the only message, so its deletion leaves no messages node.
		until { read(messages).takeIf { !it.exists() } }
		// Uses the same owner that was passed to subscribeChannel.
		ChatMessageController.unsubscribeChannel(this)

		// the support chat goes through its own service
		activity.sendSupportMessage(me, "help")
		// Support messages go to the APP database under support/messages/<our id>, not under
		// chats/.
		val support = FirebaseHelper.getDatabase(app, FirebaseHelper.APP).child("support/messages/$me")
		assertEquals("help", until { read(support).children.firstOrNull() }.child("message").value)
	}

	@Test
	fun aMessageFromTheOtherUserIsNotifiedAndItsTapAsksToOpenTheChat() {
		val (bob, secret) = bob()
		val chat = account.child("chats/" + DH.getSha256(secret))
		// Bob's client encrypts with the same key derivation and writes Base64 without wrapping.
		val text = Base64.encodeToString(AES.encrypt("hi".toByteArray(), AES.getSharedKey(secret)), Base64.NO_WRAP)
		// ServerValue.TIMESTAMP has the Firebase server fill in the time.
		chat.child("messages").push().setValue(mapOf("user" to bob, "time" to ServerValue.TIMESTAMP, "message" to text, "auth" to "bob"))
		chat.child("metadata/$bob").setValue(mapOf("auth" to "bob", "read" to System.currentTimeMillis()))
		val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
		val notification = until { manager.allNotifications.firstOrNull() }
		assertEquals("hi", shadowOf(notification).contentText)
		// The title is Bob's nickname from the address book.
		assertEquals("Bob", shadowOf(notification).contentTitle)
		val badge = activity.findViewById<android.view.View>(R.id.menu_item_messenger).findViewById<TextView>(R.id.tvCount)
		// The messenger menu item's tvCount badge shows one unread message.
		assertEquals("1", badge.text.toString())

		val states = ArrayList<NotificationState.State>()
		val subscription = NotificationState.subject.subscribe { states.add(it) }
		notification.contentIntent.send()
		// Lets NotifyService handle the intent the tap sent.
		runServices()
		subscription.dispose()
		assertEquals(NotificationState.State.OPEN_CHAT_FROM_NOTIFY, states.first())
		// The channel id left for the chat screen is Bob's user id, not the chat hash.
		assertEquals(bob, NotificationState.channelId)
	}

	@Test
	fun aNicknameAlreadyTakenIsRefused() {
		val taken = "bob-" + UUID.randomUUID()
		// Another user's node already holds the nickname.
		account.child("users/other-" + UUID.randomUUID()).setValue(mapOf("nick" to taken, "auth" to "other"))
		val error = awaitReply<String?> { activity.setNickname(me, taken, callback(it)) }
		// The service refuses through returnError, with the nickname_used string.
		assertEquals("error: " + app.getString(R.string.nickname_used), error)
		val free = "alice-" + UUID.randomUUID()
		assertEquals("OK", awaitReply<String?> { activity.setNickname(me, free, callback(it)) })
		// The nickname is written to our node only on success.
		assertEquals(free, read(account.child("users/$me/nick")).value)
	}

	@Test
	fun aNewAvatarIsStoredAndItsCallerToldSo() {
		assertEquals("OK", awaitReply<String?> { activity.setAvatar(me, "avatar", callback(it)) })
		assertEquals("avatar", read(account.child("users/$me/avatar")).value)
	}

	@Test
	fun theAddressBookBackupIsRestoredOnAFreshDatabase() {
		val (bob, secret) = bob()
		// The backup path is keyed by the hash of the wallet's master public key, so it outlives a
		// wiped database while the wallet stays.
		val backup = account.child("backup/" + DH.getSha256(app.wallet!!.masterKey.pubKey))
		val data = until { read(backup.child("data")).takeIf { it.exists() } }
		// Bob's id does not appear as plain text in the backup data.
		assertFalse(data.value.toString().contains(bob))

		controller.destroy()
		services.forEach { it.destroy() }
		db { DatabaseHolder.database.clearAllTables() }
		// backup_version is removed along with the tables, so the relaunch starts with neither.
		PreferenceManager.getDefaultSharedPreferences(app).edit().remove("backup_version").commit()
		launch()
		// Bob's secret and nickname come back from the backup alone.
		assertArrayEquals(secret, until { contact(bob)?.secret })
		assertEquals("Bob", contact(bob)!!.nick)
	}
}
