package io.velvitor.messenger

import androidx.lifecycle.MutableLiveData
import android.content.Context
import android.widget.Toast

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import io.ashdavies.rx.rxfirebase.ChildEvent
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.transport.FirebaseHelper
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

object SupportMessageController : Disposable {
    val messages by lazy { MutableLiveData<Message>() }
    val lastMessageTime by lazy { MutableLiveData<Long>() }
    val lastMessage by lazy { MutableLiveData<String>() }
    internal var messagesContainer = CompositeDisposable()
    private var metadataContainer = CompositeDisposable()
    internal var lastUserReadMessageTime = 0L
    internal val onCancelAction: Action = EmptyAction
    internal val onSubscribeErrorConsumer: Consumer<Throwable> = EmptyErrorConsumer


    var lastNotifiedMessageTime = 0L

    internal fun getUnread(metadataSnapshot: DataSnapshot, messagesRef: DatabaseReference, context: Context) {
        val supportLastMessageTime = metadataSnapshot.child("support").run {
            if (exists()) child("lastMessageTime").getValue(Long::class.java) ?: 0L else 0L
        }
        // The user's own metadata entry is the first one that is neither "support" nor "auth"
        metadataSnapshot.children.firstOrNull { it.key != "support" && it.key != "auth" }?.let {
            if (it.exists()) {
                lastUserReadMessageTime = it.child("lastMessageTime").getValue(Long::class.java) ?: 0L
            }
        }
        if (lastMessageTime.value != supportLastMessageTime || lastMessageTime.value == 0L) {
            AndroidSchedulers.mainThread().scheduleDirect {
                lastMessageTime.value = supportLastMessageTime
                messagesRef.orderByChild("time").limitToLast(1).addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val msg = dataSnapshot.children.lastOrNull()?.getValue(Message::class.java)
                        if (msg != null) {
                            lastMessage.value = msg.message
                            lastMessageTime.value = msg.time
                        }
                    }

                    override fun onCancelled(databaseError: DatabaseError) {

                    }
                })
            }
        }
        if (supportLastMessageTime > lastUserReadMessageTime && supportLastMessageTime > lastNotifiedMessageTime) {
            val key = metadataSnapshot.key!!
            messagesRef.orderByChild("time").startAt(lastUserReadMessageTime.toDouble()).addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onCancelled(databaseError: DatabaseError) {}

                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    val msg = dataSnapshot.children.lastOrNull()?.getValue(Message::class.java)
                    if (msg != null && msg.user != key && msg.time > lastUserReadMessageTime) {
                        NotificationHelper.sendChatNotify(
                                context,
                                "support",
                                "Support",
                                msg.message,
                                msg.time.hashCode()
                        )
                        lastNotifiedMessageTime = msg.time
                    }
                }

            })
        }
    }

    fun metadataSubscribe(metadataEvent: Flowable<DataSnapshot>?, messagesRef: DatabaseReference, context: Context): Disposable {
        metadataEvent?.observeOn(Schedulers.io())
                ?.doOnError { AndroidSchedulers.mainThread().scheduleDirect { Toast.makeText(context, context.getString(R.string.Messages) + ": " + it.message, Toast.LENGTH_LONG).show() } }
                ?.subscribe({ getUnread(it, messagesRef, context) }, { })
                ?.let { metadataContainer.add(it) }
        return this
    }

    fun subscribeMessages(chatKey: String, context: Context) {
        messages.value = null
        messagesContainer.clear()
        val dbRef = RxFirebaseDatabase.getInstance(FirebaseHelper.getDatabase(context, FirebaseHelper.APP).child("support"))
        val messagesRef = dbRef.child("messages").child(chatKey)
        val disposable = dbRef.child("metadata").child(chatKey).child(chatKey).child("lastMessageTime").onSingleValueEvent()
            .doOnError { Toast.makeText(context, context.getString(R.string.Messages) + ": " + it.message, Toast.LENGTH_LONG).show() }
            .subscribe(SubscribeMessagesSubscriber(messagesRef, context, chatKey, dbRef), EmptyErrorConsumer)
        messagesContainer.add(disposable)
    }

    fun reloadMessages(chatKey: String, context: Context) {
        messagesContainer.clear()
        subscribeMessages(chatKey, context)
    }

    fun unsubscribeMessages() {
        messagesContainer.clear()
    }

    internal fun setLastReadMessageTime(chatKey: String, time: Long, support: RxFirebaseDatabase, context: Context) {
        if (ChatContext.currentChannelUserId == "support" && lastUserReadMessageTime < time) {
            support.child("metadata").child(chatKey).child(chatKey).child("lastMessageTime").setValue(time)
                .doOnError { Toast.makeText(context, context.getString(R.string.error_generic) + ": " + it.message, Toast.LENGTH_LONG).show() }.subscribe()
        }
    }

    // Reads the user's last read time, then follows new and changed support messages
    private class SubscribeMessagesSubscriber(
            private val messagesRef: RxFirebaseDatabase,
            private val context: Context,
            private val chatKey: String,
            private val support: RxFirebaseDatabase
    ) : Consumer<DataSnapshot> {
        override fun accept(snapshot: DataSnapshot) {
            lastUserReadMessageTime = snapshot.getValue(Long::class.java) ?: 0L
            val disposable = messagesRef.onChildEvent()
                    .doOnComplete(EmptyAction)
                    .subscribe({ event ->
                        when (event.type()) {
                            ChildEvent.Type.CHILD_ADDED, ChildEvent.Type.CHILD_CHANGED -> {
                                val message = event.snapshot().getValue(Message::class.java)?.apply { key = event.snapshot().key ?: "" }
                                if (message != null) {
                                    messages.value = message
                                    setLastReadMessageTime(chatKey, message.time, support, context)
                                }
                            }
                            else -> {
                            }
                        }
                    }, EmptyErrorConsumer)
            messagesContainer.add(disposable)
        }
    }

    private object EmptyAction : Action {
        override fun run() {}
    }

    private object EmptyErrorConsumer : Consumer<Throwable> {
        override fun accept(it: Throwable) {}
    }

    override fun isDisposed() = messagesContainer.isDisposed && metadataContainer.isDisposed

    override fun dispose() {
        messagesContainer.clear()
        metadataContainer.clear()
    }
}
