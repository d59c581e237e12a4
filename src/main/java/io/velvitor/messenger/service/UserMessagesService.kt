/*
 * A bound Android service that ties the wallet's first account to a Firebase Realtime Database
 * tree of users, per-user request queues, chats and address-book backups. init runs from both
 * onCreate and onStartCommand. It takes walletId from the first external address, requires a
 * non-empty uid from the secondary FirebaseApp's auth and a non-empty backupId, and only then sets
 * firebase and attaches listeners. Incoming request nodes are routed by their key to key-exchange,
 * public-key and chat-invitation handlers, which store secrets in the Room database and open
 * message streams through ChatMessageController. Clients call in through BINDER, and most methods
 * use !! on firebase, walletId and firebaseAuthUid, so they need init to have finished.
 */
package io.velvitor.messenger.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.preference.PreferenceManager
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import com.mfcoin.core.wallet.WalletAccount
import com.mfcoin.core.wallet.WalletPocketHD

import io.ashdavies.rx.rxfirebase.ChildEvent
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.IGroupChatProfilesCallBack
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.IUserMessagesService
import io.velvitor.messenger.IUserMetadataCallBack
import io.velvitor.messenger.IUserProfileCallBack
import io.velvitor.messenger.R
import io.velvitor.messenger.entity.UserMetadata
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.DatabaseHolder.database
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.ChannelSecretRecord
import io.velvitor.persistence.room.entity.UserProfile
import io.velvitor.security.crypto.DH
import io.velvitor.security.crypto.DH.getKeyPair
import io.velvitor.security.crypto.DH.getPrivateKey
import io.velvitor.security.crypto.DH.getPublicKey
import io.velvitor.security.crypto.DH.getSha256
import io.velvitor.security.crypto.DH.getSharedSecret
import io.velvitor.security.crypto.RSA
import io.velvitor.security.service.PKIService
import io.velvitor.security.service.receiver.PublicKeyReceiver
import io.velvitor.transport.FirebaseHelper
import io.velvitor.wallet.WalletApplication

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.interfaces.RSAPublicKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.UUID

import org.bitcoinj.crypto.DeterministicKey
import org.jetbrains.anko.doAsync

class UserMessagesService : Service() {
    /**
     * Key-exchange request nodes that have responseListener attached. The contains checks before
     * adding keep each node subscribed once, onDestroy detaches every entry, and responseListener
     * removes an entry once its response has been handled.
     */
    private val responseReferences = ArrayList<DatabaseReference>()
    /**
     * Backup version nodes that have backupVersionListener attached, tracked so a node is
     * subscribed once and can be detached in onDestroy.
     */
    private val backupVersionReferences = ArrayList<DatabaseReference>()

    /**
     * Set in init before any reference is added to responseReferences, so the !! in onDestroy's
     * loop only runs when the list is non-empty and the listener exists.
     */
    private var responseListener: ValueEventListener? = null
    /**
     * Set in init before subscribeBackupVersionChanges adds anything to backupVersionReferences,
     * which the !! in onDestroy relies on.
     */
    private var backupVersionListener: ValueEventListener? = null

    /**
     * Uid from the secondary FirebaseApp's auth, written as the auth field of most nodes this
     * service creates or changes.
     */
    internal var firebaseAuthUid: String? = null
    /**
     * String form of the first external address of the first wallet account. It is the key of this
     * user under users and in other users' request queues, and a non-null value makes init return
     * at once.
     */
    internal var walletId: String? = null
    /**
     * Root reference of the secondary Firebase database, assigned only after init has passed all
     * its checks.
     */
    internal var firebase: DatabaseReference? = null
    /**
     * Listener on users/<walletId>/requests, kept so onDestroy can remove it from the same path.
     */
    internal var incomingRequestsListener: ChildEventListener? = null
    /**
     * Watches .info/connected from init until onDestroy.
     */
    private val connectionStateListener = ConnectionStateListener()

    /**
     * First entry of wallet.allAccounts, or null when the application has no wallet or the wallet
     * has no accounts.
     */
    internal val walletAccount: WalletAccount<*, *>?
        get() {
            val application = application as WalletApplication
            val wallet = application.wallet
            return if (wallet != null && !wallet.allAccounts.isNullOrEmpty()) wallet.allAccounts[0] else null
        }

    /**
     * Result of DH.getSha256 over the public key of the first account's wallet master key. Returns
     * an empty string when walletAccount is null, which makes init stop the service; it is read
     * again on each access.
     */
    internal val backupId: String
        get() {
            val walletAccount = walletAccount ?: return ""
            val wallet = walletAccount.wallet
            val masterKey = wallet.masterKey
            val pubKey = masterKey.pubKey
            return DH.getSha256(pubKey)
        }

    /**
     * Tells the request handlers which ChildEventListener callback delivered a node; all three
     * handlers return early for REMOVED and MOVED.
     */
    private enum class SystemMessageProcessType {
        NEW, CHANGED, REMOVED, MOVED;

        /**
         * The names are already upper case, so this returns each name unchanged.
         */
        override fun toString(): String {
            return name.toUpperCase()
        }
    }

    /**
     * Every client gets the same binder instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return BINDER
    }

    /**
     * Calls init again, which does nothing once walletId is set, so repeated starts do not add
     * listeners twice.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        init()
        // Asks the system to recreate the service and redeliver the last intent if the process is
        // killed.
        return Service.START_REDELIVER_INTENT
    }

    /**
     * DatabaseHolder is set up before init because loadChannels and the request handlers read the
     * Room database.
     */
    override fun onCreate() {
        super.onCreate()
        // Room holder must be ready before init, whose background tasks read `database` right
        // away.
        DatabaseHolder.initialize(applicationContext)
        init()
    }

    /**
     * Detaches each listener that init and the send and subscribe methods registered, using the
     * same references they were added to.
     */
    override fun onDestroy() {
        if (firebase != null && incomingRequestsListener != null && walletId != null) {
            val users = firebase!!.child(FB_BRANCH_USERS)
            val requests = users.child(walletId!!).child(FB_BRANCH_REQUESTS)

            requests.removeEventListener(incomingRequestsListener!!)
        }

        // Each entry was added with responseListener, so it is removed with that same listener
        // instance.
        for (response in responseReferences) {
            response.removeEventListener(responseListener!!)
        }

        for (backup in backupVersionReferences) {
            backup.removeEventListener(backupVersionListener!!)
        }

        // Safe call because firebase stays null when init stopped early.
        firebase?.child(".info/connected")?.removeEventListener(connectionStateListener)

        // Releases the channels that initChannel registered with ChatMessageController, after no
        // more Firebase events can reach the handlers.
        ChatMessageController.dispose()

        super.onDestroy()
    }

    /**
     * Steps run in a fixed order: walletId, then the Firebase auth uid, then backupId, and only
     * then firebase and the listeners, because every listener writes walletId and firebaseAuthUid
     * and reads backupId. A failure at any step stops the service before firebase is assigned.
     */
    private fun init() {
        // Guard that makes the calls from onCreate and onStartCommand run the setup only once.
        if (walletId != null) {
            println(">>>>>>>>> WalletID already initialized")
            return
        }

        // walletAccount is a computed property, so it is read again and cast explicitly instead of
        // being smart-cast.
        if (walletAccount is WalletPocketHD) {
            try {
                walletId = (walletAccount as WalletPocketHD).firstExternalAddress.toString()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        // Null when the first account is not a WalletPocketHD or reading its address threw.
        if (walletId == null) {
            println(">>>>>>>>> WalletID not initialized. Stop service.")
            stopSelf()

            return
        }

        println(">>>>>>>>> WalletID = " + walletId!!)

        // FirebaseApp.getInstance throws IllegalStateException when no app with that name exists.
        // That case, a null uid and an empty uid all lead to FirebaseHelper.init and a stop.
        try {
            // Looks up the secondary app named by FirebaseHelper.ACC; the uid must come from this
            // app and not the default one.
            val secondaryApp = FirebaseApp.getInstance(FirebaseHelper.ACC)
            val auth = FirebaseAuth.getInstance(secondaryApp)
            val uid = auth.uid
            // No signed-in user on the secondary app yet: FirebaseHelper.init is called and this
            // instance stops.
            if (uid == null) {
                FirebaseHelper.init(this)
                stopSelf()
                return
            }

            // An empty uid is handled the same way as a missing one.
            if (uid.isEmpty()) {
                FirebaseHelper.init(this)
                stopSelf()
                return
            }

            firebaseAuthUid = uid
        } catch (e: Throwable) {
            // Any failure while reading the auth state falls back to FirebaseHelper.init and a
            // stop.
            e.printStackTrace()

            FirebaseHelper.init(this)
            stopSelf()
            return
        }

        println(">>>>>>>>> firebaseAuthUid = " + firebaseAuthUid!!)

        // Empty only when walletAccount is null.
        if (backupId.isEmpty()) {
            println(">>>>>>>>> backupId is empty. Stop service.")

            stopSelf()
            return
        }

        println(">>>>>>>>> backupId = $backupId")

        // Assigned only after every check has passed, so a stopped service never holds a database
        // reference.
        firebase = FirebaseHelper.getDatabase(this, FirebaseHelper.ACC)

        // .info/connected is Firebase's built-in node that reports whether the client is
        // connected.
        val connectedRef = firebase!!.child(".info/connected")
        connectedRef.addValueEventListener(connectionStateListener)

        // Attached to users/<peer>/requests/<walletId>/KEY_EXCHANGE nodes. The NEW body written by
        // sendConnectionRequest also fires this listener but is ignored, since only a RESPONSE
        // status is acted on.
        responseListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // A peer answers by overwriting that same node with status RESPONSE, its own id in
                // uid and its public key in data.
                if (KeyExchangeStatus.RESPONSE.toString() == dataSnapshot.child(DataField.STATUS.toString()).getValue(String::class.java)) {
                    val fromUId = dataSnapshot.child(DataField.UID.toString()).getValue(String::class.java)
                    val publicKeyEncoded = dataSnapshot.child(DataField.DATA.toString()).getValue(String::class.java)

                    if (fromUId != null) {
                        handleResponseForConnectionRequest(fromUId, publicKeyEncoded)
                    }

                    // Detaches the listener before deleting the node, so the removal does not fire
                    // it again.
                    dataSnapshot.ref.removeEventListener(this)

                    // Drops the entry that equals the snapshot's reference, so a later subscribe
                    // for the same peer can attach again.
                    responseReferences.remove(dataSnapshot.ref)

                    // Deletes the handled response so it is not processed again after a restart.
                    dataSnapshot.ref.removeValue()
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_SHORT).show()
            }
        }

        // Listens on backup/<backupId>/version; a missing value counts as 0.
        backupVersionListener = object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val version = dataSnapshot.getValue(Int::class.java) ?: 0

                // Restores only when the remote version is above the stored backup_version
                // preference: stored 3 and remote 4 restores, while remote 3 or a missing node (0)
                // does nothing.
                if (PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt(
                                BACKUP_VERSION_PREFERENCES, 0) < version) {
                    restoreBackup(backupId)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("<<<error", databaseError.message)
            }
        }

        // Registers this user node, reopens stored channels on a background thread, then starts
        // listening for requests and backup changes.
        checkMyId(walletId!!)

        loadChannels(walletId!!)

        attachRequestListener(walletId!!)

        subscribeBackupVersionChanges(backupId)
    }

    /**
     * Children of users/<myId>/requests are keyed by the sender's id, and each holds one child per
     * request type. Every callback therefore passes the sender key and one type node per child.
     */
    private fun attachRequestListener(myId: String) {
        incomingRequestsListener = object : ChildEventListener {
            override fun onChildAdded(dataSnapshot: DataSnapshot, previousChildName: String?) {
                // The outer key is the sender id and each child is one request type node of that
                // sender.
                dataSnapshot.children.forEach { requestTypeNode ->
                    dataSnapshot.key?.let {
                        processIncomingSystemMessages(requestTypeNode, it, SystemMessageProcessType.NEW)
                    }
                }
            }

            override fun onChildChanged(dataSnapshot: DataSnapshot, previousChildName: String?) {
                dataSnapshot.children.forEach { requestTypeNode ->
                    dataSnapshot.key?.let {
                        processIncomingSystemMessages(requestTypeNode, it, SystemMessageProcessType.CHANGED)
                    }
                }
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                dataSnapshot.children.forEach { requestTypeNode ->
                    dataSnapshot.key?.let {
                        processIncomingSystemMessages(requestTypeNode, it, SystemMessageProcessType.REMOVED)
                    }
                }
            }

            override fun onChildMoved(dataSnapshot: DataSnapshot, previousChildName: String?) {
                dataSnapshot.children.forEach { requestTypeNode ->
                    dataSnapshot.key?.let {
                        processIncomingSystemMessages(requestTypeNode, it, SystemMessageProcessType.MOVED)
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {}
        }

        // Same path as the one onDestroy detaches from.
        val users = firebase!!.child(FB_BRANCH_USERS)
        val requests = users.child(myId).child(FB_BRANCH_REQUESTS)

        requests.addChildEventListener(incomingRequestsListener!!)
    }

    /**
     * The type node's key is parsed with RequestType.valueOf, which throws for an unknown key. The
     * catch prints that and any handler exception, so a bad node is skipped and the rest of the
     * sender's nodes are still processed.
     */
    private fun processIncomingSystemMessages(
            snapshot: DataSnapshot,
            fromUID: String?,
            processType: SystemMessageProcessType
    ) {
        try {
            snapshot.key?.let {
                // Node keys are the RequestType names, for example KEY_EXCHANGE.
                when (RequestType.valueOf(it)) {
                    RequestType.KEY_EXCHANGE -> processKeyExchangeMessage(snapshot, fromUID, processType)
                    RequestType.PUBLIC_KEY_REQUEST -> processPublicKeyRequestMessage(snapshot, fromUID, processType)
                    RequestType.CHAT_INVITATION -> processChatInvitationMessage(snapshot, processType)
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
    }

    /**
     * Only NEW starts a key exchange. RESPONSE is ignored because this side's own answer, written
     * by sendConnectionResponse into users/<me>/requests/<sender>/KEY_EXCHANGE, comes back here as
     * a CHANGED event.
     */
    private fun processKeyExchangeMessage(
            snapshot: DataSnapshot,
            fromUID: String?,
            processType: SystemMessageProcessType
    ) {
        // Deletions and moves carry no work, including the deletion of a response node after the
        // peer handled it.
        if (processType == SystemMessageProcessType.REMOVED || processType == SystemMessageProcessType.MOVED) {
            return
        }

        // A missing status does nothing; an unknown status makes valueOf throw, which
        // processIncomingSystemMessages catches.
        snapshot.child(DataField.STATUS.toString()).getValue(String::class.java)?.let { status ->
            when (KeyExchangeStatus.valueOf(status)) {
                KeyExchangeStatus.NEW -> {
                    if (fromUID != null) {
                        handleConnectionRequest(
                                fromUID,
                                snapshot.child(DataField.DATA.toString()).getValue(String::class.java)
                        )
                    }
                }
                // Own answer echoed back on the same node.
                KeyExchangeStatus.RESPONSE -> return
                else -> return
            }
        }
    }

    /**
     * NEW is a peer asking for this side's public key. RESPONSE is a peer's key answering a
     * request this side made, because handlePublicKeyRequest writes its answer into the
     * requester's own queue.
     */
    private fun processPublicKeyRequestMessage(
            snapshot: DataSnapshot,
            fromUID: String?,
            processType: SystemMessageProcessType
    ) {
        if (processType == SystemMessageProcessType.REMOVED || processType == SystemMessageProcessType.MOVED) {
            return
        }

        // A missing status skips the node; an unknown one throws into the caller's catch.
        snapshot.child(DataField.STATUS.toString()).getValue(String::class.java)?.let { status ->
            when (KeyExchangeStatus.valueOf(status)) {
                KeyExchangeStatus.NEW -> {
                    if (fromUID != null) {
                        handlePublicKeyRequest(fromUID, snapshot)
                    }
                }
                // Answer to sendPublicKeyRequest, placed in this user's queue under the
                // responder's id.
                KeyExchangeStatus.RESPONSE -> {
                    if (fromUID != null) {
                        handlePublicKeyResponse(fromUID, snapshot)
                    }
                }
                else -> return
            }
        }
    }

    /**
     * Invitations have no status field; each add or change of the node is handled.
     */
    private fun processChatInvitationMessage(
            snapshot: DataSnapshot,
            processType: SystemMessageProcessType
    ) {
        if (processType == SystemMessageProcessType.REMOVED || processType == SystemMessageProcessType.MOVED) {
            return
        }

        // Both added and changed nodes lead here, so a rewritten invitation is handled again.
        handleChatInvitation(snapshot)
    }

    /**
     * Does nothing when the record has no chatUid, so records still waiting for a key exchange
     * never get a channel. Otherwise it builds the message and metadata streams of chats/<chatUid>
     * and registers them with ChatMessageController.
     */
    internal fun initChannel(record: AddressBookRecord) {
        // chatUid names the chats node shared by both members.
        record.chatUid?.let { roomUid ->
            val chats = firebase!!.child(FB_BRANCH_CHATS)
            val messages = chats.child(roomUid).child(FB_BRANCH_MESSAGES)

            // Messages ordered by their time field, which sendChatMessage sets to the server
            // timestamp.
            val flowable = RxFirebaseDatabase.getInstance(
                    messages.orderByChild(DataField.TIME.toString())
            )

            // Added, removed and changed child events are merged into one stream for the
            // controller.
            val messagesFlow = flowable
                    .onChildEvent(ChildEvent.Type.CHILD_ADDED)
                    .mergeWith(flowable.onChildEvent(ChildEvent.Type.CHILD_REMOVED))
                    .mergeWith(flowable.onChildEvent(ChildEvent.Type.CHILD_CHANGED))

            // Value stream of chats/<roomUid>/metadata, which holds the per-member read and
            // deleted marks.
            val metadata = RxFirebaseDatabase.getInstance(chats)
                    .child(roomUid)
                    .child(FB_BRANCH_METADATA)

            // Posted to the main looper so ChatMessageController is always called on the main
            // thread, including when initChannel runs inside doAsync.
            Handler(Looper.getMainLooper()).post(object : Runnable {
                override fun run() {
                    ChatMessageController.addMetadataChannel(
                            walletId!!,
                            record,
                            metadata.onValueEvent(),
                            messages,
                            applicationContext
                    )

                    ChatMessageController.addMessageChannel(
                            roomUid,
                            messagesFlow
                    )
                }
            })
        }
    }

    /**
     * Requester's side of the exchange, run on a background thread. It combines the private key
     * stored for that peer with the peer's returned public key and derives chatUid from the shared
     * secret with getSha256, so both sides name the same chat node when they hold the same secret.
     * Bad Base64 or key errors are printed and nothing is stored.
     */
    private fun handleResponseForConnectionRequest(fromUserUid: String, publicKeyEncoded: String?) {
        doAsync {
            try {
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch below handles.
                val publicKey = getPublicKey(Base64.decode(publicKeyEncoded, Base64.DEFAULT))

                // With no private key record for this peer, nothing else happens.
                database.privateKeyRecordDao.read(fromUserUid)?.let { record ->
                    val privateKey = getPrivateKey(BigInteger(record.x))
                    val sharedSecret = getSharedSecret(privateKey, publicKey)
                    // Chat node name derived from the shared secret.
                    val chatUid = getSha256(sharedSecret)
                    // Without an address book record the private key record stays in place and no
                    // channel is opened.
                    val addressBook = database.addressBookRecordDao.read(fromUserUid) ?: return@let
                    addressBook.secret = sharedSecret
                    addressBook.chatUid = chatUid
                    database.addressBookRecordDao.update(addressBook)
                    // The private key is deleted after the address book holds the secret, so a
                    // failure before this point leaves the exchange resumable.
                    database.privateKeyRecordDao.delete(record)

                    val channel = ChannelSecretRecord()
                    channel.userId = addressBook.uid
                    channel.secret = sharedSecret
                    channel.time = Date().time

                    database.channelSecretRecordDao.insert(channel)

                    // Opens the channel right away on the new chatUid.
                    initChannel(addressBook)

                    // Every completed exchange triggers a new backup.
                    createBackup()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Reads the sender's nick once; a missing nick or a cancelled read both fall back to the
     * default contact name string resource.
     */
    private fun handleConnectionRequest(fromUserUid: String, publicKeyEncoded: String?) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        users.child(fromUserUid).child(DataField.NICK.toString()).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Passes the nick on to the three-argument overload.
                val nick = dataSnapshot.getValue(String::class.java) ?: getString(R.string.new_contact_name_default)
                handleConnectionRequest(fromUserUid, publicKeyEncoded, nick)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                handleConnectionRequest(fromUserUid, publicKeyEncoded, getString(R.string.new_contact_name_default))
            }
        })
    }

    /**
     * Responder's side. It makes a fresh key pair, derives the shared secret with the requester's
     * public key and chatUid with getSha256, and sends its own public key back before storing
     * anything. The record work then runs on a background thread. Only the listed crypto and
     * argument exceptions are caught here.
     */
    private fun handleConnectionRequest(
            fromUserUid: String,
            publicKeyEncoded: String?,
            nickname: String?
    ) {
        try {
            val keyPair = getKeyPair()

            // A request without data ends here silently; malformed Base64 throws
            // IllegalArgumentException.
            val clientPublicKey = getPublicKey(Base64.decode(publicKeyEncoded ?: return, Base64.DEFAULT))

            val sharedSecret = getSharedSecret(keyPair.private, clientPublicKey)

            val chatUid = getSha256(sharedSecret)

            // NO_WRAP keeps the encoded key on one line; the requester decodes it with
            // Base64.DEFAULT.
            val pubKeyEnc = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)

            // The response overwrites the request node, which the requester's responseListener is
            // watching.
            sendConnectionResponse(walletId!!, fromUserUid, pubKeyEnc)

            doAsync {
                // Runs on a background thread because the Room DAOs are called.
                var addressBook = database.addressBookRecordDao.read(fromUserUid)

                // A new record is not a channel and takes the looked-up nick.
                if (addressBook == null) {
                    addressBook = AddressBookRecord(fromUserUid)
                    addressBook.nick = nickname
                    addressBook.chatUid = chatUid
                    addressBook.secret = sharedSecret
                    addressBook.isChannel = false
                } else {
                    // An existing record keeps its uid but gets the new secret and chatUid, and
                    // its nick is replaced by the sender's current nick, or an empty string when
                    // none was given.
                    addressBook.secret = sharedSecret
                    addressBook.chatUid = chatUid
                    addressBook.nick = nickname ?: ""
                }

                // Used both for new and for updated records.
                database.addressBookRecordDao.insert(addressBook)

                val channel = ChannelSecretRecord()
                channel.userId = addressBook.uid
                channel.secret = sharedSecret
                channel.time = Date().time

                database.channelSecretRecordDao.insert(channel)

                // Any pending outgoing exchange with this user is dropped, since this exchange now
                // supplies the secret.
                database.privateKeyRecordDao.read(addressBook.uid)?.let {
                    database.privateKeyRecordDao.delete(it)
                }

                // Opens the channel, then the address book change is backed up.
                initChannel(addressBook)

                createBackup()
            }
        } catch (e: NoSuchProviderException) {
            e.printStackTrace()
        } catch (e: InvalidKeySpecException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: InvalidKeyException) {
            e.printStackTrace()
        } catch (e: InvalidAlgorithmParameterException) {
            e.printStackTrace()
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on a background thread. It deletes the response node first, then continues only when a
     * matching request flag exists. For example, sendPublicKeyRequest("B", "r1") sets
     * public_key_request/B/r1, so a response from B with token r1 passes once and the flag is
     * removed. The record named by the token has its chatUid and secret encrypted with the
     * returned RSA key and sent to B as a chat invitation.
     */
    private fun handlePublicKeyResponse(fromUserUID: String, snapshot: DataSnapshot) {
        doAsync {
            // The snapshot keeps its data, so the fields below can still be read after the node is
            // removed.
            snapshot.ref.removeValue()
            val publicKeyBase64 = snapshot.child(DataField.DATA.toString()).getValue(String::class.java)
            val userId = snapshot.child(DataField.TOKEN.toString()).getValue(String::class.java)
            val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            // Key format: prefix/responder id/record uid carried in the token field.
            val request = "$PUBLIC_KEY_REQUEST_PREFERENCES/$fromUserUID/$userId"
            // Responses this device did not ask for, or has already handled, are ignored.
            if (!preferences.getBoolean(request, false)) return@doAsync
            // Removed before processing, so a repeated response with the same token does nothing.
            preferences.edit().remove(request).apply()
            // A missing token looks up an empty uid.
            database.addressBookRecordDao.read(userId ?: "")?.let { addressBook ->
                try {
                    // The key arrives as Base64 of an X.509 encoded RSA public key.
                    val publicKeyBytes = Base64.decode(publicKeyBase64, Base64.NO_WRAP)

                    val key509Spec = X509EncodedKeySpec(publicKeyBytes)

                    val factory = KeyFactory.getInstance("RSA")

                    val publicKey = factory.generatePublic(key509Spec) as RSAPublicKey

                    // A record without chatUid or secret throws IllegalStateException, which the
                    // catch prints, and no invitation is sent.
                    val encryptedChatUid = RSA.encrypt(publicKey, addressBook.chatUid?.toByteArray(
                            StandardCharsets.UTF_8) ?: throw IllegalStateException("chatUid is null"))

                    val encryptedChatUidBase64 = Base64.encodeToString(encryptedChatUid, Base64.NO_WRAP)

                    val encryptedSecret = RSA.encrypt(publicKey, addressBook.secret
                            ?: throw IllegalStateException("secret is null"))

                    val encryptedSecretBase64 = Base64.encodeToString(encryptedSecret, Base64.NO_WRAP)

                    // Invitation goes to the responder's queue under this side's walletId.
                    sendChatInvitation(fromUserUID, encryptedChatUidBase64, encryptedSecretBase64)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Answers a peer's request for this side's public key. PKIService returns the key
     * asynchronously, and the answer goes into
     * users/<requester>/requests/<walletId>/PUBLIC_KEY_REQUEST with status RESPONSE.
     */
    private fun handlePublicKeyRequest(fromUserUID: String, snapshot: DataSnapshot) {
        PKIService.getPublicKey(this, object : PublicKeyReceiver.Callback {
            override fun onSuccess(data: String) {
                // The token is echoed back unchanged so the requester can match its stored request
                // flag.
                val token = snapshot.child(DataField.TOKEN.toString()).getValue(String::class.java) ?: ""
                val users = firebase!!.child(FB_BRANCH_USERS)
                val response = HashMap<String, Any>()
                response[DataField.DATA.toString()] = data
                response[DataField.STATUS.toString()] = KeyExchangeStatus.RESPONSE.toString()
                response[DataField.AUTH.toString()] = firebaseAuthUid!!
                response[DataField.TOKEN.toString()] = token

                // Written into the requester's own queue, where processPublicKeyRequestMessage
                // receives it as RESPONSE.
                users.child(fromUserUID)
                        .child(FB_BRANCH_REQUESTS)
                        .child(walletId!!)
                        .child(RequestType.PUBLIC_KEY_REQUEST.toString())
                        .setValue(response)
                // Removed only after a key was obtained, so on error the request node stays.
                snapshot.ref.removeValue()
            }

            // Nothing happens when no key can be obtained.
            override fun onError(error: String) {

            }
        })
    }

    /**
     * data holds the encrypted secret and token holds the encrypted chat uid, as
     * sendChatInvitation writes them. If either is missing, nothing happens.
     */
    private fun handleChatInvitation(dataSnapshot: DataSnapshot) {
        val encryptedSecretBase64 = dataSnapshot.child(DataField.DATA.toString()).getValue(String::class.java)
        val encryptedChatUid = dataSnapshot.child(DataField.TOKEN.toString()).getValue(String::class.java)

        // ChatInvitationCallback gets both fields and the snapshot once PKIService returns the
        // private key.
        PKIService.getPrivateKey(this, ChatInvitationCallback(this, encryptedChatUid ?: return,
                encryptedSecretBase64 ?: return, dataSnapshot))
    }

    /**
     * Opens the channel for an existing address book record found by chatUid, on a background
     * thread.
     */
    internal fun subscribeForChannel(uid: String) {
        doAsync {
            try {
                // No record with that chatUid means nothing is opened.
                val record = database.addressBookRecordDao.findByChatUid(uid)

                if (record != null) {
                    initChannel(record)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // The error toast is posted to the main looper because this block runs inside
                // doAsync.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(this@UserMessagesService, getString(R.string.service_error) + e.message, Toast.LENGTH_SHORT)
                            .show()
                }
            }
        }
    }

    /**
     * Asks user toId for its public key so that the record channelRoomRecordUid can be shared with
     * it. The record uid travels in the token field and comes back in the response.
     */
    private fun sendPublicKeyRequest(toId: String, channelRoomRecordUid: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        val requests = users.child(toId).child(FB_BRANCH_REQUESTS)
        val request = requests.child(walletId!!).child(RequestType.PUBLIC_KEY_REQUEST.toString())

        val body = HashMap<String, String>()
        body[DataField.AUTH.toString()] = firebaseAuthUid!!
        body[DataField.STATUS.toString()] = KeyExchangeStatus.NEW.toString()
        body[DataField.TOKEN.toString()] = channelRoomRecordUid

        // The flag is stored before the write, so a fast response still finds it in
        // handlePublicKeyResponse.
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit()
                .putBoolean("$PUBLIC_KEY_REQUEST_PREFERENCES/$toId/$channelRoomRecordUid", true).apply()
        // On failure only a toast is shown; the stored flag remains.
        request.setValue(body)
                .addOnFailureListener { error ->
                    Toast.makeText(this@UserMessagesService, error.message, Toast.LENGTH_SHORT)
                            .show()
                }
    }

    /**
     * One read of users/<userId>, answered through UserProfileListener.
     */
    private fun getUserProfile(userId: String, cb: IUserProfileCallBack) {
        // A new callback list holds only this caller's callback.
        val callbacks = RemoteCallbackList<IUserProfileCallBack>()
        callbacks.register(cb)

        val users = firebase!!.child(FB_BRANCH_USERS)

        val userRef = users.child(userId)

        val listener = UserProfileListener(callbacks)

        // Single-value listener, so the read is answered once and then detached.
        userRef.addListenerForSingleValueEvent(listener)
    }

    /**
     * Runs a transaction on users/<userId> that sets avatar, a server lastChangeTime and auth,
     * then reports to cb.
     */
    private fun setAvatar(userId: String, value: String, cb: IServiceCallBack) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        val userRef = users.child(userId)

        // The transaction keeps the node's other children and only sets these three.
        userRef.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                mutableData.child(DataField.AVATAR.toString()).value = value
                // A lastChangeTime change is what subscribeUserProfile and updateProfile listen
                // to.
                mutableData.child("lastChangeTime").value = ServerValue.TIMESTAMP
                mutableData.child(DataField.AUTH.toString()).value = firebaseAuthUid!!

                return Transaction.success(mutableData)
            }

            // Only databaseError is checked; a result without error is reported as OK.
            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null) {
                    Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_LONG).show()
                    cb.returnError(databaseError.message)
                } else {
                    cb.returnResult("OK")
                }
            }
        })
    }

    /**
     * Looks up users whose nick equals the given value. Exactly one match returns its key and
     * avatar, or an empty avatar when it has none. No match or several matches, for example two
     * users named "alice", return contact_not_found.
     */
    private fun findByNickName(nickname: String, cb: IUserMetadataCallBack) {
        val callbacks = RemoteCallbackList<IUserMetadataCallBack>()
        callbacks.register(cb)

        val users = firebase!!.child(FB_BRANCH_USERS)
        // The query returns the matching user nodes as children.
        val query = users.orderByChild(DataField.NICK.toString()).equalTo(nickname)
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Count of matching user nodes.
                if (dataSnapshot.childrenCount == 1L) {
                    val user = dataSnapshot.children.iterator().next()
                    try {
                        val data = user.getValue(UserMetadata::class.java)
                        callbacks.beginBroadcast()
                        // Item 0 is the only callback registered in this list.
                        callbacks.getBroadcastItem(0).returnResult(user.key, data?.avatar
                                ?: "")
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    } finally {
                        callbacks.finishBroadcast()
                    }

                } else {
                    // Zero or several matches are both reported as not found.
                    try {
                        callbacks.beginBroadcast()
                        callbacks.getBroadcastItem(0).returnError(getString(R.string.contact_not_found))
                    } catch (e: RemoteException) {
                        e.printStackTrace()
                    } finally {
                        callbacks.finishBroadcast()
                    }

                }
            }

            // A failed or refused query is reported with the database's message.
            override fun onCancelled(databaseError: DatabaseError) {
                try {
                    callbacks.beginBroadcast()
                    callbacks.getBroadcastItem(0).returnError(databaseError.message)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                } finally {
                    callbacks.finishBroadcast()
                }

            }
        })
    }

    /**
     * Reads all users that already use the requested nick and leaves the decision to
     * SetNicknameListener.
     */
    private fun setNickname(userId: String, value: String, cb: IServiceCallBack) {
        val callbacks = RemoteCallbackList<IServiceCallBack>()
        callbacks.register(cb)

        val users = firebase!!.child(FB_BRANCH_USERS)
        // Query for users that already have this nick.
        val query = users.orderByChild(DataField.NICK.toString()).equalTo(value)
        // The listener gets the users reference and value it needs to write the new nick.
        query.addListenerForSingleValueEvent(SetNicknameListener(this, userId, callbacks, users, value))
    }

    /**
     * DeleteChannelTask runs on a background thread with both ids.
     */
    private fun deleteChannel(myId: String, userId: String) {
        doAsync(task = DeleteChannelTask(this, userId, myId))
    }

    /**
     * Transaction on chats/<channel>/metadata/<userId> that sets auth and the deleted flag; errors
     * are shown as a toast. BINDER always passes true.
     */
    internal fun sendChatDeletedMark(channel: String, userId: String, deleted: Boolean) {
        val chats = firebase!!.child(FB_BRANCH_CHATS)
        val chat = chats.child(channel)
        val members = chat.child(FB_BRANCH_METADATA)
        val member = members.child(userId)

        // Other children of the member node, such as read, are kept.
        member.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                mutableData.child(DataField.AUTH.toString()).value = firebaseAuthUid!!
                mutableData.child(DataField.DELETED.toString()).value = deleted

                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null) {
                    Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Deletes one message by its push key; DeleteMessageListener receives the key and chat
     * reference for the completion callback.
     */
    private fun deleteMessage(channel: String, key: String) {
        val chats = firebase!!.child(FB_BRANCH_CHATS)
        val chat = chats.child(channel)
        val messages = chat.child(FB_BRANCH_MESSAGES)
        val message = messages.child(key)

        // The listener is called when the removal completes.
        message.removeValue(DeleteMessageListener(this, key, chat))
    }

    /**
     * Background pass over the stored address book and user profiles, run once from init.
     */
    private fun loadChannels(walletId: String) {
        doAsync {
            // A record without a secret is an exchange still waiting for its response, so the
            // response node is watched again. A record with a secret gets its channel opened.
            database.addressBookRecordDao.all.forEach { record ->
                if (record.secret == null) {
                    subscribeKeyExchangeResponse(record.uid, walletId)
                } else {
                    initChannel(record)
                }
            }

            // Each locally stored profile is compared with the server's lastChangeTime.
            database.userProfileDao.all.forEach { userProfile ->
                updateProfile(userProfile)
            }
        }
    }

    /**
     * One read of users/<uid>/lastChangeTime; UpdateProfileListener receives the profile and user
     * reference.
     */
    private fun updateProfile(profile: UserProfile) {
        val users = firebase!!.child(FB_BRANCH_USERS)
        val userRef = users.child(profile.uid)
        val lastChangeTimeRef = userRef.child("lastChangeTime")

        // Reads lastChangeTime once, not continuously.
        lastChangeTimeRef.addListenerForSingleValueEvent(UpdateProfileListener(profile, userRef))
    }

    /**
     * CreateBackupTask runs on a background thread and receives this service.
     */
    internal fun createBackup() {
        doAsync(task = CreateBackupTask(this))
    }

    /**
     * Answers a key exchange by rewriting users/<fromId>/requests/<toId>/KEY_EXCHANGE, the same
     * node the requester wrote and watches. fromId is this side's walletId.
     */
    private fun sendConnectionResponse(fromId: String, toId: String, publicKeyEncoded: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        val requests = users.child(fromId).child(FB_BRANCH_REQUESTS)
        val response = requests.child(toId).child(RequestType.KEY_EXCHANGE.toString())

        // Runs as a transaction so other fields of the request node, such as auth, are kept.
        response.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                // RESPONSE makes the requester's responseListener act, and it makes this side's
                // own handler ignore the echo.
                mutableData.child(DataField.STATUS.toString()).value = KeyExchangeStatus.RESPONSE.toString()
                mutableData.child(DataField.UID.toString()).value = fromId
                mutableData.child(DataField.DATA.toString()).value = publicKeyEncoded

                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null) {
                    Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Replaces the whole backup/<backupId> node with data, keydata, auth and version. Writing
     * version fires backupVersionListener on every device subscribed to the same backupId, and
     * each device compares it with its stored preference.
     */
    internal fun sendAddressBookBackup(backupId: String, version: Int, data: List<String>, keys: List<String>, uid: String) {
        val body = HashMap<String, Any>()
        body[DataField.DATA.toString()] = data
        // Stored under the field name keydata.
        body["keydata"] = keys
        body[DataField.AUTH.toString()] = uid
        body[DataField.VERSION.toString()] = version

        val backups = firebase!!.child(FB_BRANCH_BACKUP)
        val backup = backups.child(backupId)

        // setValue replaces every child of the node, so fields missing from body are removed.
        backup.setValue(body)
                .addOnFailureListener { error ->
                    Toast.makeText(this@UserMessagesService, error.message, Toast.LENGTH_SHORT)
                            .show()
                }
    }

    /**
     * Removes only the data child of the backup node; version, keydata and auth stay.
     */
    internal fun clearAddressBookBackupData(backupId: String) {
        val backups = firebase!!.child(FB_BRANCH_BACKUP)
        // Only the data list is cleared.
        val backupData = backups.child(backupId).child(DataField.DATA.toString())

        backupData.removeValue()
                .addOnFailureListener { error ->
                    Toast.makeText(this@UserMessagesService, error.message, Toast.LENGTH_SHORT)
                            .show()
                }
    }

    /**
     * Starts a key exchange with toId by writing a NEW request with this side's public key into
     * toId's queue, keyed by this side's walletId, then watches that node for the peer's RESPONSE
     * rewrite.
     */
    private fun sendConnectionRequest(toId: String, publicKeyEncoded: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        val requests = users.child(toId).child(FB_BRANCH_REQUESTS)
        // The peer's processKeyExchangeMessage reads this node and answers on the same path.
        val request = requests.child(walletId!!).child(RequestType.KEY_EXCHANGE.toString())

        val body = HashMap<String, String>()
        body[DataField.STATUS.toString()] = KeyExchangeStatus.NEW.toString()
        body[DataField.UID.toString()] = walletId!!
        body[DataField.DATA.toString()] = publicKeyEncoded
        body[DataField.AUTH.toString()] = firebaseAuthUid!!

        // Repeating the request rewrites the body each time.
        request.setValue(body)

        // The listener is attached only once per node, even when the request is sent again.
        if (!responseReferences.contains(request)) {
            request.addValueEventListener(responseListener!!)
            responseReferences.add(request)
        }
    }

    /**
     * Writes an invitation with the encrypted chat uid in token and the encrypted secret in data
     * into the peer's queue under this side's walletId.
     */
    private fun sendChatInvitation(
            toUserUid: String,
            encryptedChatUidBase64: String,
            encryptedSecretBase64: String
    ) {
        val body = HashMap<String, String>()
        body[DataField.DATA.toString()] = encryptedSecretBase64
        body[DataField.AUTH.toString()] = firebaseAuthUid!!
        // A new random UUID each time, so sending the same invitation again still changes the
        // stored value and the peer gets a change event.
        body["node"] = UUID.randomUUID().toString()
        body[DataField.TOKEN.toString()] = encryptedChatUidBase64

        val users = firebase!!.child(FB_BRANCH_USERS)

        val requests = users.child(toUserUid).child(FB_BRANCH_REQUESTS)
        // One invitation node per sender, overwritten by each new one.
        val channelInvitation = requests.child(walletId!!).child(RequestType.CHAT_INVITATION.toString())

        channelInvitation.setValue(body)
                .addOnFailureListener { error ->
                    Toast.makeText(this@UserMessagesService, error.message, Toast.LENGTH_SHORT)
                            .show()
                }
    }

    /**
     * One read of backup/<backupId>, processed by RestoreBackupListener.
     */
    private fun restoreBackup(backupId: String) {
        println(">>>>>>>>> restoreBackup = $backupId")

        val backups = firebase!!.child(FB_BRANCH_BACKUP)
        val backup = backups.child(backupId)

        // Read once; backupVersionListener calls this again on the next version increase.
        backup.addListenerForSingleValueEvent(RestoreBackupListener(this))
    }

    /**
     * Watches the same node sendConnectionRequest writes, so a pending exchange found by
     * loadChannels still gets its response after a restart.
     */
    private fun subscribeKeyExchangeResponse(userUid: String, myUid: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)

        val requests = users.child(userUid).child(FB_BRANCH_REQUESTS)
        // Path of the request this side sent to userUid.
        val response = requests.child(myUid).child(RequestType.KEY_EXCHANGE.toString())

        // The same node is not subscribed twice.
        if (!responseReferences.contains(response)) {
            response.addValueEventListener(responseListener!!)
            responseReferences.add(response)
        }
    }

    /**
     * Watches only the version child, not the whole backup node.
     */
    private fun subscribeBackupVersionChanges(backupId: String) {
        val backups = firebase!!.child(FB_BRANCH_BACKUP)
        // Only version changes fire the listener; data and keydata do not.
        val backupVersion = backups.child(backupId).child(DataField.VERSION.toString())

        // Subscribed at most once.
        if (!backupVersionReferences.contains(backupVersion)) {
            backupVersion.addValueEventListener(backupVersionListener!!)
            backupVersionReferences.add(backupVersion)
        }
    }

    private fun checkMyId(myId: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)
        // Keys starting with myId; "\uf8ff" closes the prefix range
        val query = users.orderByKey().startAt(myId).endAt(myId + "\uf8ff").limitToFirst(1)
        // At most one child comes back: the first key in the prefix range starting at myId.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                val ids = ArrayList<String>(dataSnapshot.childrenCount.toInt())
                dataSnapshot.children.forEach { child ->
                    child.key?.let {
                        // An existing node for this exact id that has no auth field gets the
                        // current uid added.
                        if (it == myId && !child.hasChild(DataField.AUTH.toString())) {
                            child.ref.child(DataField.AUTH.toString()).setValue(firebaseAuthUid!!)
                        }

                        ids.add(it)
                    }
                }

                // No key in the range means this id has no node yet, so one is created.
                if (ids.isEmpty()) {
                    createNewUser(myId)
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {

            }
        })
    }

    /**
     * Creates users/<id> with the nick anonymous and the current auth uid, replacing anything
     * already at that path.
     */
    private fun createNewUser(id: String) {
        val body = HashMap<String, String>()
        // Default nick before the user sets one.
        body[DataField.NICK.toString()] = "anonymous"
        body[DataField.AUTH.toString()] = firebaseAuthUid!!

        val users = firebase!!.child(FB_BRANCH_USERS)
        val user = users.child(id)

        user.setValue(body)
    }

    /**
     * Returns key bytes for address book backups. An unencrypted master key gives the SHA-256
     * digest of its private key's BigInteger byte form. An encrypted key gives the Base64-decoded
     * backup_key preference. Anything else, or any exception, gives an empty array.
     */
    internal fun getRsaKey(masterKey: DeterministicKey): ByteArray {
        try {
            // Only an unencrypted key has its private key readable here.
            if (!masterKey.isEncrypted) {
                val digest = MessageDigest.getInstance("SHA-256")
                // BigInteger.toByteArray is two's complement, so it may add a leading zero byte,
                // and that byte is part of the digested input.
                digest.update(masterKey.privKey.toByteArray())
                return digest.digest()
            }

            // The encrypted case depends on a key stored earlier in this preference file.
            val preferences = getSharedPreferences("mfc_preferences", Context.MODE_PRIVATE)

            // When the preference is missing, execution falls through to the empty result.
            if (preferences.contains("backup_key")) {
                val encoded = preferences.getString("backup_key", "") ?: ""

                return Base64.decode(encoded.toByteArray(), Base64.DEFAULT)
            }
        } catch (e: Exception) {
            Log.e("<<", e.message)
            Toast.makeText(this, e.message, Toast.LENGTH_SHORT).show()
        }

        // Reached when the key is encrypted and no backup_key is stored, or after an exception.
        return byteArrayOf()
    }

    /**
     * Adds one message under a new push key in chats/<channel>/messages, with this user's id, the
     * text, auth and a server time.
     */
    private fun sendChatMessage(channel: String, message: String) {
        val body = HashMap<String, Any>()
        body[DataField.USER.toString()] = walletId!!
        // The server sets the time, and initChannel orders messages by it.
        body[DataField.TIME.toString()] = ServerValue.TIMESTAMP
        body[DataField.MESSAGE.toString()] = message
        body[DataField.AUTH.toString()] = firebaseAuthUid!!

        val chats = firebase!!.child(FB_BRANCH_CHATS)
        val chat = chats.child(channel)
        val msgs = chat.child(FB_BRANCH_MESSAGES)
        // push() makes a new unique child key for each message.
        val msg = msgs.push()

        msg.setValue(body)
                .addOnFailureListener { error ->
                    Toast.makeText(this@UserMessagesService, error.message, Toast.LENGTH_LONG)
                            .show()
                }
    }

    /**
     * Transaction on chats/<chatId>/metadata/<walletId> that sets auth and the last read time;
     * other member fields are kept.
     */
    private fun setLastReadMessageTime(chatId: String, time: Long) {
        val chats = firebase!!.child(FB_BRANCH_CHATS)
        val chat = chats.child(chatId)
        val members = chat.child(FB_BRANCH_METADATA)
        // Each member writes only under its own id.
        val member = members.child(walletId!!)

        member.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                mutableData.child(DataField.AUTH.toString()).value = firebaseAuthUid!!
                mutableData.child(DataField.READ.toString()).value = time

                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                if (databaseError != null) {
                    Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Each method forwards directly to the private method of the same name on this service. Calls
     * from other processes arrive on binder threads, and the forwarded methods post their work to
     * Firebase or doAsync.
     */
    private val BINDER = object : IUserMessagesService.Stub() {
        // Updates this user's read mark for the channel.
        override fun setLastReadMessageTime(channel: String, lastMessageTime: Long) {
            this@UserMessagesService.setLastReadMessageTime(channel, lastMessageTime)
        }

        override fun sendChatDeletedMark(channel: String, userId: String) {
            // The binder can only set the deleted mark, never clear it.
            this@UserMessagesService.sendChatDeletedMark(channel, userId, true)
        }

        override fun deleteChannel(myId: String, userId: String) {
            this@UserMessagesService.deleteChannel(myId, userId)
        }

        override fun setNickName(userId: String, value: String, cb: IServiceCallBack) {
            this@UserMessagesService.setNickname(userId, value, cb)
        }

        override fun findByNickname(nickname: String, cb: IUserMetadataCallBack) {
            this@UserMessagesService.findByNickName(nickname, cb)
        }

        override fun getUserProfile(userId: String, cb: IUserProfileCallBack) {
            this@UserMessagesService.getUserProfile(userId, cb)
        }

        override fun setAvatar(userId: String, value: String, cb: IServiceCallBack) {
            this@UserMessagesService.setAvatar(userId, value, cb)
        }

        override fun setGroupChatProfile(chatId: String, nick: String, avatar: String, cb: IServiceCallBack) {
            this@UserMessagesService.setGroupChatProfile(chatId, nick, avatar, cb)
        }

        override fun subscribeForChannel(uid: String) {
            this@UserMessagesService.subscribeForChannel(uid)
        }

        override fun sendPublicKeyRequest(toId: String, channelRoomRecordUid: String) {
            this@UserMessagesService.sendPublicKeyRequest(toId, channelRoomRecordUid)
        }

        override fun getGroupChatProfiles(channel: String, cb: IGroupChatProfilesCallBack) {
            this@UserMessagesService.getGroupChatProfiles(channel, cb)
        }

        override fun subscribeUserProfile(uid: String) {
            this@UserMessagesService.subscribeUserProfile(uid)
        }

        override fun subscribeGroupProfile(profileUid: String) {
            this@UserMessagesService.subscribeGroupProfile(profileUid)
        }

        override fun sendConnectionRequest(toId: String, publicKeyEncoded: String) {
            this@UserMessagesService.sendConnectionRequest(toId, publicKeyEncoded)
        }

        override fun sendChatMessage(channel: String, message: String) {
            this@UserMessagesService.sendChatMessage(channel, message)
        }

        override fun deleteMessage(channel: String, key: String) {
            this@UserMessagesService.deleteMessage(channel, key)
        }

        override fun createBackup() {
            this@UserMessagesService.createBackup()
        }
    }

    /**
     * One read of chats/<channel>/metadata, answered through GroupChatProfilesListener to the
     * single registered callback.
     */
    private fun getGroupChatProfiles(channel: String, cb: IGroupChatProfilesCallBack) {
        val callbacks = RemoteCallbackList<IGroupChatProfilesCallBack>()
        callbacks.register(cb)

        val chats = firebase!!.child(FB_BRANCH_CHATS)
        val chat = chats.child(channel)
        val metadata = chat.child(FB_BRANCH_METADATA)

        val listener = GroupChatProfilesListener(this, callbacks)

        metadata.addListenerForSingleValueEvent(listener)
    }

    /**
     * GroupProfileLoader runs on a background thread with the profile uid.
     */
    private fun subscribeGroupProfile(profileUid: String) {
        doAsync(task = GroupProfileLoader(this, profileUid))
    }

    /**
     * Keeps a listener on users/<uid>/lastChangeTime, so SubscribeUserProfileListener runs on each
     * change that setAvatar or other profile writes make.
     */
    private fun subscribeUserProfile(userUid: String) {
        val users = firebase!!.child(FB_BRANCH_USERS)
        val userRef = users.child(userUid)
        val lastChangeTimeRef = userRef.child("lastChangeTime")
        val subscriber = SubscribeUserProfileListener(this, userUid, userRef)
        // A value listener, not a single read, so it fires again on every change.
        lastChangeTimeRef.addValueEventListener(subscriber)
    }

    /**
     * Transaction on chats/<chatId>/channel that sets nick, avatar, a server lastChangeTime and
     * auth, then reports OK or the error to cb.
     */
    private fun setGroupChatProfile(chatId: String, nick: String, avatar: String, cb: IServiceCallBack) {
        val chats = firebase!!.child(FB_BRANCH_CHATS)
        // Group profile data sits under the channel child of the chat node.
        val chat = chats.child(chatId).child("channel")

        chat.runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                mutableData.child(DataField.NICK.toString()).value = nick
                mutableData.child(DataField.AVATAR.toString()).value = avatar
                mutableData.child("lastChangeTime").value = ServerValue.TIMESTAMP
                mutableData.child(DataField.AUTH.toString()).value = firebaseAuthUid!!

                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                // A RemoteException from a client that is gone is swallowed so the completion
                // handler does not throw.
                try {
                    if (databaseError != null) {
                        Toast.makeText(this@UserMessagesService, databaseError.message, Toast.LENGTH_LONG).show()
                        cb.returnError(databaseError.message)
                    } else {
                        cb.returnResult("OK")
                    }
                }catch(e: RemoteException) {

                }
            }
        })
    }

    /**
     * The names are the child keys under users/<receiver>/requests/<sender>, and
     * processIncomingSystemMessages parses them back with valueOf, so renaming a constant stops
     * existing nodes from matching.
     */
    enum class RequestType {
        KEY_EXCHANGE,
        PUBLIC_KEY_REQUEST,
        CHAT_INVITATION;

        override fun toString(): String {
            return name.toUpperCase()
        }
    }

    /**
     * Values of the status field in request nodes. A request is written as NEW and answered by
     * rewriting it, or writing a new node, as RESPONSE.
     */
    enum class KeyExchangeStatus {
        NEW,
        RESPONSE;

        override fun toString(): String {
            return name.toUpperCase()
        }
    }

    /**
     * Child names of database nodes, written in lower case: STATUS is stored as "status" and AUTH
     * as "auth".
     */
    enum class DataField {
        STATUS,
        DATA,
        UID,
        AUTH,
        TOKEN,
        AVATAR,
        NICK,
        TIME,
        READ,
        DELETED,
        VERSION,
        USER,
        MESSAGE,
        POST;

        /**
         * Lower case, unlike the other enums, because these are field names inside nodes, not node
         * keys.
         */
        override fun toString(): String {
            return name.toLowerCase()
        }
    }

    /**
     * Top-level branch names of the database and the keys used in default shared preferences.
     */
    companion object {
        private const val FB_BRANCH_USERS = "users"
        private const val FB_BRANCH_REQUESTS = "requests"
        private const val FB_BRANCH_CHATS = "chats"
        private const val FB_BRANCH_MESSAGES = "messages"
        private const val FB_BRANCH_METADATA = "metadata"
        private const val FB_BRANCH_BACKUP = "backup"
        /**
         * Highest backup version already applied, compared with the remote version in
         * backupVersionListener.
         */
        private const val BACKUP_VERSION_PREFERENCES = "backup_version"
        /**
         * Prefix of the request flags, which take the form public_key_request/<toId>/<recordUid>.
         */
        private const val PUBLIC_KEY_REQUEST_PREFERENCES = "public_key_request"
    }
}
