/*
 * Robolectric tests of the messenger screens as the Messenger menu item opens them. Before each
 * test, the app gets a new wallet in WALLET mode, the local RequestServer and Firebase start, and
 * the Room tables are cleared. The two messenger services are then bound, and ApplicationActivity
 * is set up with ChannelsFragment open; after each test, the activity and services are destroyed.
 * The other side of each exchange is played by writing Firebase nodes under account directly:
 * key-exchange answers, encrypted messages, read marks and metadata. Conditions are awaited with
 * until, which runs services between tries, and Room is reached through the io executor.
 */
package io.velvitor.fragment.messenger

import android.app.Activity
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Base64
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import com.theartofdev.edmodo.cropper.CropImageActivity
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.wallet.AbstractAddress
import com.mfcoin.core.wallet.Wallet
import com.mfcoin.core.wallet.WalletPocketHD
import io.velvitor.ApplicationActivity
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.VelviTorApplication
import io.velvitor.bindable
import io.velvitor.fragment.messenger.channels.ChannelsFragment
import io.velvitor.fragment.messenger.chat.KeyboardVisibilityListener
import io.velvitor.fragment.messenger.chat.GroupChatFragment
import io.velvitor.fragment.messenger.chat.SupportChatFragment
import io.velvitor.fragment.messenger.chat.UserChatFragment
import io.velvitor.fragment.messenger.dialog.UsersListDialog
import io.velvitor.fragment.wallet.WalletFragment
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.service.SupportMessageService
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.messenger.service.UserMessagesService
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
import io.velvitor.ui.AvatarImage
import io.velvitor.wallet.Constants
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Random
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** The messenger's screens as the Messenger item opens them; the other user is written as his client writes. */
@RunWith(RobolectricTestRunner::class)
class MessengerScreensTest {

	private val app = RuntimeEnvironment.getApplication() as VelviTorApplication
	private val io = Executors.newSingleThreadExecutor()
	/**
	 * bob is an address of the main coin built from 20 random bytes, so it is new for each test
	 * instance.
	 */
	private val bob = AbstractAddress(MfcoinMain.get(), ByteArray(20).also { Random().nextBytes(it) }).toString()
	private lateinit var account: DatabaseReference
	private lateinit var me: String
	private lateinit var services: List<ServiceController<*>>
	private lateinit var controller: ActivityController<ApplicationActivity>
	private val activity get() = controller.get()
	/**
	 * channels casts without a check and throws if the content is not a ChannelsFragment. chat
	 * gives null instead, so it can be used inside until.
	 */
	private val channels get() = activity.supportFragmentManager.findFragmentById(R.id.content) as ChannelsFragment
	private val chat get() = channels.childFragmentManager.findFragmentById(R.id.content) as? UserChatFragment

	@Before
	fun start() {
		app.replaceWallet(Wallet(Wallet.generateMnemonic(), Constants.SUPPORTED_COINS))
		app.mode = Mode.WALLET
		RequestServer.start(app)
		FirebaseHelper.init(app)
		runServices()
		DatabaseHolder.initialize(app)
		// The tables are cleared on the io thread, since Room rejects main-thread queries by
		// default.
		db { DatabaseHolder.database.clearAllTables() }
		account = FirebaseHelper.getDatabase(app, FirebaseHelper.ACC)
		me = ChatContext.getUserId(app)
		// The services are created and registered for binding before the activity starts, so its
		// bindService calls receive their binders.
		services = listOf(bindable(UserMessagesService::class.java), bindable(SupportMessageService::class.java))
		controller = Robolectric.buildActivity(ApplicationActivity::class.java).setup()
		runServices()
		openMessenger()
	}

	@After
	fun stop() {
		controller.destroy()
		services.forEach { it.destroy() }
		io.shutdown()
	}

	private fun <T> db(block: () -> T): T = io.submit(Callable(block)).get()

	/**
	 * 2000 tries 10 ms apart, so at most about 20 seconds of sleeping.
	 */
	private fun <T : Any> until(check: () -> T?): T = until(2000, check)

	private fun encoded(key: java.security.Key) = Base64.encodeToString(key.encoded, Base64.NO_WRAP)

	private fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

	private fun Fragment.click(id: Int) = requireView().findViewById<View>(id).performClick().also { runServices() }

	private fun Fragment.child(tag: String) = childFragmentManager.findFragmentByTag(tag)!!

	/**
	 * Clicks the activity's options menu item, then runs the services that click started.
	 */
	private fun menu(id: Int) = shadowOf(activity).clickMenuItem(id).also { runServices() }

	/**
	 * Presses the positive button of the latest dialog, which must be an AlertDialog.
	 */
	private fun confirm() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

	/** The tiles of the list, laid out as on a phone. */
	private fun Fragment.tiles(list: Int): List<View> {
		val recycler = requireView().findViewById<RecyclerView>(list)
		// The exact 480 by 1600 measure and the layout give the recycler a size; without them it
		// creates no child views.
		recycler.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(1600, MeasureSpec.EXACTLY))
		recycler.layout(0, 0, 480, 1600)
		return (0 until recycler.childCount).map { recycler.getChildAt(it) }
	}

	/** The shown texts of the views [id] in the list's tiles. */
	private fun Fragment.texts(list: Int, id: Int) = tiles(list).mapNotNull { it.findViewById<TextView>(id) }
		.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }

	private fun listed(id: Int) = channels.texts(R.id.channels_recycler, id)

	private fun names() = listed(R.id.username)

	/**
	 * null when no such views are shown, so until keeps waiting.
	 */
	private fun Fragment.shown(id: Int) = texts(R.id.messagesRecycler, id).takeIf { it.isNotEmpty() }

	private fun openMessenger() = activity.findViewById<View>(R.id.menu_item_messenger).performClick().also { runServices() }

	private fun tile(name: String) = channels.tiles(R.id.channels_recycler).first { it.findViewById<TextView>(R.id.username).text == name }

	/** How many observers [data] holds. */
	private fun observers(data: LiveData<*>) =
		LiveData::class.java.getDeclaredField("mObservers").apply { isAccessible = true }.get(data).let { it.javaClass.getMethod("size").invoke(it) as Int }

	private fun contact() = db { DatabaseHolder.database.addressBookRecordDao.read(bob) }

	/** Adds Bob in the contact dialog; his client answers the key exchange. */
	private fun addBob(): ByteArray {
		// bob's profile is written first. The first save without a name must be refused with the
		// nick_not_provide toast.
		account.child("users/$bob").setValue(mapOf("nick" to "bobby", "auth" to "bob"))
		channels.click(R.id.floatingActionButton)
		val dialog = channels.child("NoticeDialogFragment")
		dialog.type(R.id.contact_id, bob)
		dialog.click(R.id.btn_save)
		assertEquals(app.getString(R.string.nick_not_provide), ShadowToast.getTextOfLatestToast())
		dialog.type(R.id.contact_name, "Bob")
		dialog.click(R.id.btn_save)
		assertFalse(dialog.isAdded)
		val request = account.child("users/$bob/requests/$me/KEY_EXCHANGE")
		// Waits for the app's KEY_EXCHANGE request under bob's requests and answers it in place
		// with the public key of a new DH pair. The secret is derived from the app's key in the
		// request, and the contact must end up storing exactly that secret.
		val sent = until { read(request).takeIf { it.exists() } }
		val keys = DH.getKeyPair()
		request.setValue(mapOf("status" to "RESPONSE", "uid" to bob, "data" to encoded(keys.public)))
		val secret = DH.getSharedSecret(keys.private, DH.getPublicKey(Base64.decode(sent.child("data").value as String, Base64.DEFAULT)))
		until { contact()?.secret?.takeIf { it.contentEquals(secret) } }
		// the service then hands the chat's message channel on the main thread
		until { ChatMessageController.getChannel(DH.getSha256(secret)).value }
		return secret
	}

	@Test
	fun aContactIsAddedListedRenamedAndDeleted() {
		// The chat id is the SHA-256 of the shared secret.
		val chatUid = DH.getSha256(addBob())
		// The list holds the support tile, then the contact shown as its name with the nick in
		// brackets.
		assertEquals(listOf(app.getString(R.string.support), "Bob (bobby)"), until { names().takeIf { "Bob (bobby)" in it } })

		tile("Bob (bobby)").performLongClick()
		runServices()
		channels.child("BottomSheetDialog").click(R.id.textview_edit_dialog)
		val dialog = channels.child("NoticeDialogFragment")
		dialog.type(R.id.contact_name, "Robert")
		dialog.click(R.id.btn_save)
		until { names().takeIf { "Robert (bobby)" in it } }

		tile("Robert (bobby)").performLongClick()
		runServices()
		channels.child("BottomSheetDialog").click(R.id.textview_trash)
		confirm()
		until { names().takeIf { it.size == 1 } }
		// Deleting the contact also marks the chat as deleted in this user's metadata.
		assertEquals(true, until { read(account.child("chats/$chatUid/metadata/$me/deleted")).value })
	}

	@Test
	fun aMessageInIsCountedAndItsTapOpensTheChatOneOutArrivesAndIsRead() {
		val secret = addBob()
		val key = AES.getSharedKey(secret)
		val room = account.child("chats/" + DH.getSha256(secret))
		// The incoming text is AES-encrypted with the key from the shared secret and
		// Base64-encoded without line wraps, as bob's client writes it.
		val text = Base64.encodeToString(AES.encrypt("hi".toByteArray(), key), Base64.NO_WRAP)
		room.child("messages").push().setValue(mapOf("user" to bob, "time" to ServerValue.TIMESTAMP, "message" to text, "auth" to "bob"))
		room.child("metadata/$bob").setValue(mapOf("auth" to "bob", "read" to 1L))
		// Only bob's tile shows an unread counter, so listed has the single entry 1.
		until { listed(R.id.user_messages).takeIf { it == listOf("1") } }
		assertEquals("hi", listed(R.id.last_message)[1])

		// The message must raise exactly one notification, and sending its content intent opens
		// the chat.
		shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().contentIntent.send()
		val chat = until { chat }
		assertEquals(listOf("hi"), until { chat.shown(R.id.message_text_in) })
		// Opening the chat clears the unread counter and writes this user's read mark.
		assertEquals(listOf<String>(), listed(R.id.user_messages))
		until { read(room.child("metadata/$me/read")).value }

		chat.type(R.id.messageArea, "hello")
		chat.click(R.id.send_button)
		assertEquals(listOf("hello"), until { chat.shown(R.id.message_text_out) })
		val sent = until { read(room.child("messages")).children.firstOrNull { it.child("user").value == me } }
		// The outgoing message is stored encrypted with the same shared key.
		assertEquals("hello", String(AES.decrypt(Base64.decode(sent.child("message").value as String, Base64.DEFAULT), key)))
		// Bob reads it: the tick shows on its tile
		room.child("metadata/$bob/read").setValue(sent.child("time").value)
		until { chat.tiles(R.id.messagesRecycler).last().findViewById<View>(R.id.message_state).takeIf { it.visibility == View.VISIBLE } }
	}

	@Test
	fun theClipSendsMyAddressOrPaysTheContactAndTheDraftIsKept() {
		addBob()
		// Opens bob's chat the way a notification does, through NotificationState.
		NotificationState.putState(NotificationState.State.OPEN_CHAT, bob)
		var chat = until { chat }
		menu(R.id.secrets)
		// The secrets dialog must list exactly one dated secret.
		assertEquals(1, until { chat.childFragmentManager.findFragmentByTag("SecretsDialog")?.texts(R.id.secrets_recycler, R.id.secret_date)?.takeIf { it.isNotEmpty() } }.size)

		chat.click(R.id.clip_button)
		chat.child("AmountDialogFragment").click(R.id.btnAddress)
		// The address message is the first account's receive address with a mfcoin: prefix.
		val address = "mfcoin:" + (app.allAccounts[0] as WalletPocketHD).receiveAddress
		assertEquals(listOf(address), until { chat.shown(R.id.message_text_out) })
		val messages = account.child("chats/" + chat.arguments!!.getString("channel") + "/messages")
		// a long press deletes it once confirmed
		chat.tiles(R.id.messagesRecycler)[0].performLongClick()
		confirm()
		// The confirmed deletion leaves the chat's messages node empty, since it held only that
		// message.
		until { read(messages).takeIf { !it.exists() } }

		chat.type(R.id.messageArea, "see you")
		chat.click(R.id.clip_button)
		chat.child("AmountDialogFragment").click(R.id.btnCoin)
		chat.child("AmountDialog").type(R.id.msg_amount, "1.5")
		chat.child("AmountDialog").click(R.id.btnSend)
		// Paying switches the activity to WalletFragment, with the send fields filled from the
		// contact and the amount.
		assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is WalletFragment)
		assertEquals(bob, activity.findViewById<EditText>(R.id.send_address).text.toString())
		assertEquals("1.5", activity.findViewById<EditText>(R.id.send_amount).text.toString())

		openMessenger()
		NotificationState.putState(NotificationState.State.OPEN_CHAT, bob)
		chat = until { this.chat }
		// The typed draft survives leaving the chat for the wallet and coming back.
		assertEquals("see you", chat.requireView().findViewById<EditText>(R.id.messageArea).text.toString())
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	fun anAvatarIsShadedFromItsFirstColourDownToItsSecondAlsoWhenTheyAreSetInCode() {
		/** The red of the avatar as drawn, near the top and near the bottom of its circle. */
		fun reds(avatar: AvatarImage) = Bitmap.createBitmap(avatar.width, avatar.height, Bitmap.Config.ARGB_8888).also { avatar.draw(Canvas(it)) }
			.let { Color.red(it.getPixel(it.width / 2, it.height / 16)) to Color.red(it.getPixel(it.width / 2, it.height * 15 / 16)) }
		// the support's tile: from USER (#2F80ED) down to USER_LIGHT (#56CCF2)
		val (top, bottom) = reds(tile(app.getString(R.string.support)).findViewById(R.id.channel_avatar))
		assertTrue("$top $bottom", top < bottom)
		// one declared without colours
		val plain = AvatarImage(activity, Robolectric.buildAttributeSet().build())
		// setColors after construction must shade an avatar built with no colour attributes: black
		// at the top, white at the bottom.
		plain.setColors(Color.BLACK, Color.WHITE)
		// Laid out by hand at 48 by 48 pixels, since it is in no window and would otherwise have
		// no size to draw.
		plain.layout(0, 0, 48, 48)
		val (black, white) = reds(plain)
		assertTrue("$black $white", black < white)
	}

	@Test
	fun theProfileLeftBeforeItsDataArriveKeepsThemForItsNextOpening() {
		// The nick is written before the profile opens. Leaving the profile at once must still
		// store the nick in USER_NICK.
		account.child("users/$me").setValue(mapOf("nick" to "alice", "auth" to "me"))
		runServices()
		shadowOf(activity).clickMenuItem(R.id.info)
		// Runs the pending transaction so the profile exists when its resumed state is checked.
		channels.childFragmentManager.executePendingTransactions()
		assertTrue(channels.child("profile").isResumed)
		activity.onBackPressed()
		runServices()
		assertEquals("alice", PreferenceManager.getDefaultSharedPreferences(app).getString("USER_NICK", null))
	}

	@Test
	fun aGroupChannelCreatedAndAnInvitationAcceptedMakeBothMembers() {
		// bob is the only address book record, so the invitation list shows one contact.
		db { DatabaseHolder.database.addressBookRecordDao.insert(AddressBookRecord(bob, nick = "Bob")) }
		menu(R.id.add_channel)
		channels.child("NoticeDialogFragment").type(R.id.contact_name, "Friends")
		channels.child("NoticeDialogFragment").click(R.id.btn_save)
		// The new channel is found as the address book record marked isChannel.
		val chatUid = until { db { DatabaseHolder.database.addressBookRecordDao.all }.firstOrNull { it.isChannel }?.chatUid }

		until { names().takeIf { "Friends" in it } }
		tile("Friends").performClick()
		val group = until { chat as? GroupChatFragment }
		group.type(R.id.messageArea, "welcome")
		group.click(R.id.send_button)
		// Sending the first message writes this user's metadata to the group chat.
		until { read(account.child("chats/$chatUid/metadata/$me")).value }

		// Bob's client answers the request for his public key, then accepts the invitation encrypted with it
		menu(R.id.send_invitation)
		val contacts = group.child("MultiUserChatFragment").requireView().findViewById<ListView>(R.id.contacts_list)
		until { contacts.adapter?.takeIf { it.count == 1 } }
		contacts.performItemClick(null, 0, 0)
		val keys = RSA.buildKeyPair()
		// The app asks for bob's RSA key with a token, and the answer must carry that token back.
		val token = until { read(account.child("users/$bob/requests/$me/PUBLIC_KEY_REQUEST/token")).value }
		account.child("users/$me/requests/$bob/PUBLIC_KEY_REQUEST")
			.setValue(mapOf("data" to encoded(keys.public), "status" to "RESPONSE", "auth" to "bob", "token" to token))
		val invitation = until { read(account.child("users/$bob/requests/$me/CHAT_INVITATION")).takeIf { it.exists() } }
		// The invitation's token decrypts with bob's private key to the group's chat id.
		assertEquals(chatUid, String(RSA.decrypt(keys.private, Base64.decode(invitation.child("token").value as String, Base64.NO_WRAP))))
		// bob joins by writing his own metadata, which makes two members.
		account.child("chats/$chatUid/metadata/$bob").setValue(mapOf("auth" to "bob", "deleted" to false))

		menu(R.id.users_list)
		// The members list shows both wallet ids.
		assertEquals(setOf(me, bob), until { group.child("UsersListDialog").texts(R.id.users_recycler, R.id.wallet).takeIf { it.size == 2 } }.toSet())
	}

	@Test
	fun theSupportChatSendsAndTheProfileSavesTheNickButNotATakenOne() {
		tile(app.getString(R.string.support)).performClick()
		val support = until { channels.childFragmentManager.findFragmentById(R.id.content) as? SupportChatFragment }
		support.type(R.id.messageArea, "help")
		support.click(R.id.send_button)
		// Support messages are kept in the APP database under the chat's channel argument, not in
		// the account database.
		val messages = FirebaseHelper.getDatabase(app, FirebaseHelper.APP).child("support/messages/" + support.arguments!!.getString("channel"))
		assertEquals("help", until { read(messages).children.firstOrNull() }.child("message").value)
		support.type(R.id.messageArea, "more")
		support.click(R.id.send_button)
		messages.push().setValue(mapOf("user" to "support", "time" to ServerValue.TIMESTAMP, "message" to "answer"))
		assertEquals(listOf("answer"), until { support.shown(R.id.message_text_in) })
		// The sent messages keep their order after the answer arrives.
		assertEquals(listOf("help", "more"), support.shown(R.id.message_text_out))

		val taken = "bob-" + UUID.randomUUID()
		// Another user already holds this nick, so saving it must fail with a toast ending in
		// nickname_used.
		account.child("users/other-" + UUID.randomUUID()).setValue(mapOf("nick" to taken, "auth" to "other"))
		menu(R.id.info)
		val profile = channels.child("profile")
		assertEquals(me, profile.requireView().findViewById<TextView>(R.id.user_id).text.toString())
		profile.type(R.id.profile_nick, taken)
		profile.click(R.id.profile_save)
		until { ShadowToast.getTextOfLatestToast()?.takeIf { it.endsWith(app.getString(R.string.nickname_used)) } }

		val free = "alice-" + UUID.randomUUID()
		profile.type(R.id.profile_nick, free)
		profile.click(R.id.profile_save)
		until { ShadowToast.getTextOfLatestToast()?.takeIf { it == app.getString(R.string.nick_saved) } }
		assertEquals(free, read(account.child("users/$me/nick")).value)

		// the avatar: the cropper hands back the picked image cut square
		profile.click(R.id.mfc_info_un)
		// The avatar click starts the cropper. The cropper's own pick request is answered with a
		// 200 by 120 PNG from the cache dir, and the cropper's result is passed back to the
		// activity.
		val crop = shadowOf(activity).nextStartedActivityForResult.intent
		val cropper = shadowOf(Robolectric.buildActivity(CropImageActivity::class.java, crop).setup().get())
		val image = File(app.cacheDir, "picked.png").apply { outputStream().use { Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
		cropper.receiveResult(cropper.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
		shadowOf(activity).receiveResult(crop, cropper.resultCode, cropper.resultIntent)
		// The cropped avatar ends up written under this user's node.
		until { read(account.child("users/$me/avatar")).value }
		// Back returns to the chat
		activity.onBackPressed()
		runServices()
		// Back from the profile leaves the support chat in the content.
		assertTrue(channels.childFragmentManager.findFragmentById(R.id.content) is SupportChatFragment)
	}

	/** A new group whose members are [members], each with his nick; its id. */
	private fun group(members: List<String>) = UUID.randomUUID().toString().also { group ->
		members.forEachIndexed { i, uid ->
			account.child("users/$uid").setValue(mapOf("nick" to "nick $i", "auth" to uid, "lastChangeTime" to 1L))
			// Each member gets a profile with nick "nick i" and a lastChangeTime of 1, plus an
			// undeleted metadata entry in the group, whose id is a random UUID.
			account.child("chats/$group/metadata/$uid").setValue(mapOf("auth" to uid, "deleted" to false))
		}
	}

	private fun membersList(group: String) = UsersListDialog().also {
		it.arguments = Bundle().apply { putString("channelId", group) }
		// showNow commits at once, so the dialog's view exists when this returns.
		it.showNow(activity.supportFragmentManager, "UsersListDialog")
	}

	/** The rows of the members list laid out 200 pixels high: (wallet, nick). */
	private fun Fragment.rows(): List<Pair<String, String>> {
		val list = requireView().findViewById<RecyclerView>(R.id.users_recycler)
		// At 200 pixels high, only some of the 30 rows are laid out, so scrolling makes the list
		// reuse rows.
		list.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY))
		list.layout(0, 0, 480, 200)
		return (0 until list.childCount).map { list.getChildAt(it) }
			.map { it.findViewById<TextView>(R.id.wallet).text.toString() to it.findViewById<TextView>(R.id.nick).text.toString() }
	}

	@Test
	fun theMembersListShowsEachRowsOwnNickAfterScrolling() {
		// The index is part of each uid, so named can check every row's nick against
		// members.indexOf.
		val members = (0 until 30).map { "member-%02d-".format(it) + UUID.randomUUID() }
		val dialog = membersList(group(members))
		fun named() = dialog.rows().takeIf { it.isNotEmpty() && it.all { (uid, nick) -> nick == "nick " + members.indexOf(uid) } }
		until { named() }
		// scrolled to the end, the rows taken off the top show the members below
		repeat(60) { dialog.requireView().findViewById<RecyclerView>(R.id.users_recycler).scrollBy(0, 50) }
		until { named() }
		// The renames carry lastChangeTime 2, later than the 1 written at creation. They go from
		// the last member to the first, so member 0's new nick, written last, signals that all
		// have arrived.
		members.indices.reversed().forEach { account.child("users/${members[it]}").setValue(mapOf("nick" to "renamed $it", "auth" to members[it], "lastChangeTime" to 2L)) }
		until { ChatMessageController.userProfiles[members[0]]?.value?.nick?.takeIf { it == "renamed 0" } }
		runServices()
		val rows = dialog.rows()
		// After scrolling to the end, the laid-out rows are the last members, each with its new
		// nick.
		assertEquals(members.takeLast(rows.size).map { it to "renamed ${members.indexOf(it)}" }, rows)
	}

	@Test
	fun theMembersListMayBeClosedBeforeItLoads() {
		val group = group(listOf(bob))
		// Dismissed before its data arrive, yet a second list of the same group must still load.
		membersList(group).dismiss()
		activity.supportFragmentManager.executePendingTransactions()
		val dialog = membersList(group)
		until { dialog.rows().takeIf { it == listOf(bob to "nick 0") } }
		// Runs about 200 ms more so that late callbacks of the dismissed dialog get to run.
		repeat(20) { runServices(); Thread.sleep(10) }
	}

	@Test
	fun aChatsTilesKeepOneObserverEachAsMessagesComeAndGo() {
		val secret = addBob()
		val key = AES.getSharedKey(secret)
		val chatUid = DH.getSha256(secret)
		// the chat is opened once its channel is registered, as from its tile
		until { ChatMessageController.getChannel(chatUid).value }
		NotificationState.putState(NotificationState.State.OPEN_CHAT, bob)
		val chat = until { chat }
		// Four rounds of one message in and one out, each waiting for its message to show before
		// the next.
		for (i in 1..4) {
			val text = Base64.encodeToString(AES.encrypt("in $i".toByteArray(), key), Base64.NO_WRAP)
			account.child("chats/$chatUid/messages").push().setValue(mapOf("user" to bob, "time" to ServerValue.TIMESTAMP, "message" to text, "auth" to "bob"))
			until { chat.shown(R.id.message_text_in)?.takeIf { it.size == i } }
			chat.type(R.id.messageArea, "out $i")
			chat.click(R.id.send_button)
			until { chat.shown(R.id.message_text_out)?.takeIf { it.size == i } }
		}
		// the tiles' observers, besides the chat list's and the title's
		val held = observers(ChatMessageController.getUserProfile(bob)) + observers(ChatMessageController.getChannel(chatUid))
		// The bound allows one observer per tile plus four others, the chat list's and the title's
		// among them.
		assertTrue("$held observers", held <= chat.tiles(R.id.messagesRecycler).size + 4)
	}

	@Test
	fun aChatLeftLeavesNoKeyboardListenerOnTheScreen() {
		// Opens and leaves the support chat twice, so that a listener left behind by any opening
		// would be counted.
		repeat(2) {
			tile(app.getString(R.string.support)).performClick()
			until { channels.childFragmentManager.findFragmentById(R.id.content) as? SupportChatFragment }
			activity.onBackPressed()
			runServices()
		}
		// Reads the global layout listeners of the content root's ViewTreeObserver through its
		// private fields; none may be a KeyboardVisibilityListener.
		val listeners = ViewTreeObserver::class.java.getDeclaredField("mOnGlobalLayoutListeners").apply { isAccessible = true }
			.get(activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).viewTreeObserver)
		val added = listeners.javaClass.getDeclaredField("mData").apply { isAccessible = true }.get(listeners) as List<*>
		assertEquals(0, added.count { it is KeyboardVisibilityListener })
	}
}
