/*
 * Keeps process-wide chat state as LiveData maps keyed by channel id or profile uid, and feeds
 * them from Firebase-backed Rx streams. addMessageChannel registers a message stream per channel,
 * and subscribeChannel later subscribes to it for an owner, storing the Disposable under that
 * owner so repeat calls do nothing until unsubscribeChannel or reloadMessages removes it.
 * addMetadataChannel creates or reuses the channel's LiveData, sets its AES key from the record's
 * secret, and subscribes right away. dispose tears down all subscriptions and channel data, and
 * clearLiveData does the same for one channel.
 */
package io.velvitor.messenger

import android.app.Activity
import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.util.Base64
import android.util.Log
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

import io.velvitor.messenger.entity.Channel
import io.velvitor.messenger.entity.ChannelMetadata
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.GroupProfile
import io.velvitor.persistence.room.entity.UserProfile
import io.velvitor.security.crypto.AES
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

import javax.crypto.spec.SecretKeySpec

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

object ChatMessageController : Disposable {
    val userProfiles = mutableMapOf<String, MutableLiveData<UserProfile>>()
    val groupProfiles = mutableMapOf<String, MutableLiveData<GroupProfile>>()

    /**
     * Filled on demand by getChannel, which creates an empty LiveData the first time a channel id
     * is asked for.
     */
    private val channels: MutableMap<String, MutableLiveData<Channel>> by lazy(ChannelsMapInitializer)
    private val messages: MutableMap<String, MutableLiveData<MutableList<Message?>>> by lazy(MessagesMapInitializer)

    internal lateinit var myId: String
    internal val messageKeys = mutableSetOf<String>()

    private val messageChannels: MutableMap<String, Flowable<io.ashdavies.rx.rxfirebase.ChildEvent>> by lazy(MessageChannelsMapInitializer)

    private val lastMessageChannels: MutableMap<String, String?> by lazy(LastMessageChannelsMapInitializer)

    /**
     * Holds each metadata stream together with the Disposable from subscribing to it, so dispose
     * and clearLiveData can cancel that subscription.
     */
    private val metadataChannels: MutableMap<String, Pair<Flowable<DataSnapshot>, Disposable>> by lazy(MetadataChannelsMapInitializer)

    /**
     * Keyed by the owner object passed to subscribeChannel, so each owner holds at most one
     * message subscription.
     */
    private val disposables: MutableMap<Any, Disposable> by lazy(DisposablesMapInitializer)

    /**
     * Cancels every owner and metadata subscription, then drops cached channels, messages and
     * streams; userProfiles, groupProfiles and lastMessageChannels are not cleared here.
     */
    override fun dispose() {
        for ((_, disposable) in disposables) {
            disposable.dispose()
        }
        disposables.clear()
        for ((_, pair) in metadataChannels) {
            pair.second.dispose()
        }
        channels.clear()
        messages.clear()
        messageKeys.clear()
        metadataChannels.clear()
        messageChannels.clear()
    }

    /**
     * Always false, so callers that check this flag never treat the controller as finished.
     */
    override fun isDisposed() = false

    /**
     * Empties the list in place before dropping the map entry, so observers still holding that
     * list see it empty.
     */
    fun clearLiveData(context: Context, channel: String) {
        messages[channel]?.value?.clear()
        messages.remove(channel)
        disposables[channel]?.dispose()
        messageChannels.remove(channel)
        metadataChannels[channel]?.second?.dispose()
        metadataChannels.remove(channel)
        // getChannel recreates the entry if it is missing, so observers of an existing LiveData
        // get null before it is removed.
        getChannel(channel).value = null
        channels.remove(channel)
        NotificationHelper.clearAllChannelNotify(context, channel)
        NotificationHelper.chatMessageCount.value?.remove(channel)
    }

    fun getChannel(channel: String): MutableLiveData<Channel> {
        return channels.getOrPut(channel) {
            MutableLiveData<Channel>()
        }
    }

    fun getChannelMessages(channel: String): MutableLiveData<MutableList<Message?>> {
        return messages.getOrPut(channel) {
            MutableLiveData<MutableList<Message?>>()
        }
    }

    fun getLastMessageChannels(channel: String) = lastMessageChannels[channel]

    fun setLastMessageChannels(channel: String, message: String?) {
        lastMessageChannels[channel] = message
    }

    fun subscribeChannel(channel: String, owner: Any, context: Context) {
        // Reset on every call, even when the owner is already subscribed and the method returns
        // early.
        getChannelMessages(channel).value = null
        if (disposables.containsKey(owner)) {
            return
        }
        doAsync(task = LoadStoredMessagesTask(channel))
        // When no stream has been registered for the channel yet, nothing is stored under the
        // owner, so a later call can still subscribe.
        messageChannels[channel]?.let { channelData ->
            disposables[owner] = channelData
                .doOnError(ShowChannelErrorToast(owner, context, channel))
                .subscribe(
                    ChannelMessageEventConsumer(owner, context, channel),
                    ChannelMessagesErrorConsumer(owner, context, channel)
                )
        }
    }

    fun getUserProfile(uid: String, activity: Activity? = null): MutableLiveData<UserProfile> {
        // The load task runs only when a uid is first requested; later calls return the same
        // LiveData and ignore the activity they pass.
        return userProfiles.getOrPut(uid) {
            val userProfile = MutableLiveData<UserProfile>()
            userProfile.doAsync(task = LoadUserProfileTask(userProfile, activity, uid))
            userProfile
        }
    }

    fun getGroupProfile(
        profileUid: String, activity: Activity? = null
    ): MutableLiveData<GroupProfile> {
        return groupProfiles.getOrPut(profileUid) {
            val groupProfile = MutableLiveData<GroupProfile>()
            groupProfile.doAsync(
                task = LoadGroupProfileTask(groupProfile, activity, profileUid)
            )
            groupProfile
        }
    }

    fun reloadMessages(channel: String, owner: Any, context: Context) {
        // Removing the entry is needed, or the containsKey guard in subscribeChannel would return
        // before subscribing again.
        disposables[owner]?.run {
            dispose()
            disposables.remove(owner)
        }
        subscribeChannel(channel, owner, context)
    }

    fun unsubscribeChannel(owner: Any) {
        disposables[owner]?.let {
            it.dispose()
            disposables.remove(owner)
        }
    }

    fun addMessageChannel(
        channel: String,
        messagesChannel: Flowable<io.ashdavies.rx.rxfirebase.ChildEvent>
    ) {
        // The first stream registered for a channel wins; later ones are logged and dropped.
        if (!messageChannels.containsKey(channel)) {
            messageChannels[channel] = messagesChannel
        } else {
            Log.w(
                javaClass.name,
                "messageChannels already contain $channel"
            )
        }
    }

    fun addMetadataChannel(
        myId: String,
        record: AddressBookRecord,
        metadataChannel: Flowable<DataSnapshot>,
        messagesRef: DatabaseReference,
        context: Context
    ) {
        // Records without a chatUid are skipped without logging.
        val chatUid = record.chatUid ?: return
        if (metadataChannels.containsKey(chatUid)) {
            Log.w(this.javaClass.name, "metadataChannels already contain $chatUid")
            return
        }
        // Overwritten on each accepted call, so it holds the id from the most recent one.
        this.myId = myId
        val channel = getChannel(chatUid)
        var currentChannel: Channel? = channel.value
        // An existing Channel is reused as is, keeping its key and last message.
        if (currentChannel == null) {
            val channelMetadata = ChannelMetadata(myId)
            val newChannel = Channel(channelMetadata)
            currentChannel = newChannel
            val secret = record.secret
            // Without a secret the channel has no key, and updateLastMessage then leaves message
            // text undecrypted.
            if (secret != null) {
                newChannel.secretKeySpec = AES.getSharedKey(secret)
                newChannel.isGroupChannel = record.isChannel
                // Show the last locally stored message until the metadata arrives
                newChannel.doAsync {
                    DatabaseHolder.database.messageDao
                        .getAll(chatUid)
                        .lastOrNull()
                        ?.let { storedMessage ->
                            onComplete {
                                newChannel.lastMessage = Message(storedMessage)
                            }
                        }
                }
            }
        }
        channel.value = currentChannel
        val disposable = metadataChannel
            .doOnError {
                Toast.makeText(
                    context,
                    context.getString(R.string.Messages) + ": " + it.message,
                    Toast.LENGTH_LONG
                ).show()
            }
            .subscribe(
                ChannelMetadataConsumer(
                    chatUid,
                    myId,
                    messagesRef,
                    record,
                    context
                ),
                IgnoreMetadataErrorConsumer
            )
        // The duplicate check above depends on this entry, so a second call for the same chatUid
        // does not subscribe again.
        metadataChannels[chatUid] = metadataChannel to disposable
    }

    /**
     * Does nothing when the channel has no value yet. Setting value again after changing the same
     * Channel object is what notifies observers.
     */
    internal fun updateLastMessage(messageSnapshot: DataSnapshot, channelKey: String) {
        val channel = getChannel(channelKey)
        channel.value?.also { currentChannel ->
            val lastMessage = messageSnapshot.getValue(Message::class.java)?.also { message ->
                currentChannel.secretKeySpec?.let { secretKeySpec ->
                    message.message = decryptMessage(message, secretKeySpec)
                }
            }
            currentChannel.lastMessage = lastMessage
            channel.value = currentChannel
        }
    }

    /**
     * Decodes the Base64 text and decrypts it with the channel key. If either step throws, for
     * example on text that is not valid Base64, the stored text is returned unchanged.
     */
    internal fun decryptMessage(message: Message, secretKeySpec: SecretKeySpec): String {
        return try {
            String(AES.decrypt(Base64.decode(message.message, Base64.DEFAULT), secretKeySpec))
        } catch (e: Exception) {
            message.message
        }
    }

    /**
     * Lets a caller provide a Context and subscribe to user and group profiles by uid.
     */
    interface ProfileProvider {
        val context: Context

        fun subscribeUserProfile(uid: String)

        fun subscribeGroupProfile(profileUid: String)
    }
}
