package io.velvitor.messenger.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.widget.Toast
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ISupportMessageService
import io.velvitor.messenger.SupportMessageController
import io.velvitor.transport.FirebaseHelper
import io.reactivex.disposables.CompositeDisposable

class SupportMessageService : Service() {

    private lateinit var support: DatabaseReference
    private lateinit var supportChannel: RxFirebaseDatabase
    private lateinit var metadataChannel: RxFirebaseDatabase
    private val container = CompositeDisposable()
    private var connectionListener: ValueEventListener? = null
    var cachedUserNick: String? = null

    private val BINDER = object : ISupportMessageService.Stub() {
        override fun sendMessage(channel: String, message: String) {
            this@SupportMessageService.sendMessage(channel, message)
        }

        override fun deleteMessage(channel: String, key: String) {
            this@SupportMessageService.deleteMessage(channel, key)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return BINDER
    }

    override fun onCreate() {
        try {
            val app = FirebaseHelper.getDatabase(this, FirebaseHelper.APP)
            support = app.child("support")
            supportChannel = RxFirebaseDatabase.getInstance(support)
            FirebaseAuth.getInstance(FirebaseApp.getInstance(FirebaseHelper.APP)).uid?.let {
                metadataChannel = supportChannel.child("metadata").child(it)
                val childRef = support.child("messages").child(it)
                container.add(SupportMessageController.metadataSubscribe(metadataChannel.onValueEvent(), childRef, applicationContext))
            }

            connectionListener = app.child(".info/connected").addValueEventListener(object : ValueEventListener {

                override fun onDataChange(snapshot: DataSnapshot) {
                    FirebaseConnectionState.appConnection.value = snapshot.getValue(Boolean::class.java)
                }

                override fun onCancelled(error: DatabaseError) {
                    FirebaseConnectionState.error.value = error.message
                }
            })
        } catch (ignore: Exception) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        container.dispose()
        connectionListener?.let { support.parent?.child(".info/connected")?.removeEventListener(it) }
        super.onDestroy()
    }

    private fun deleteMessage(channel: String, key: String) {
        support.child("messages").child(channel).child(key).removeValue()
    }

    private fun sendMessage(channel: String, message: String) {
        if (FirebaseHelper.accExists.value == true) {
            cachedUserNick?.let {
                sendMessage(channel, message, it)
            } ?: run {
                FirebaseHelper.getDatabase(this, FirebaseHelper.APP)
                    .child("users").child(ChatContext.getUserId(this)).child("nick")
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            sendMessage(channel, message, null)
                        }

                        override fun onDataChange(snapshot: DataSnapshot) {
                            cachedUserNick = snapshot.value?.toString()
                            sendMessage(channel, message, cachedUserNick)
                        }
                    })
            }
        } else sendMessage(channel, message, null)
    }

    private fun sendMessage(channel: String, message: String, nick: String?) {
        val entity = HashMap<String, Any>()
        entity["user"] = channel
        entity["time"] = ServerValue.TIMESTAMP
        entity["message"] = message

        support.child("messages").child(channel).push().setValue(entity)
            .addOnFailureListener { Toast.makeText(this@SupportMessageService, it.message, Toast.LENGTH_LONG).show() }

        support.child("metadata").child(channel).child(channel).child("resolved").removeValue()

        if (::metadataChannel.isInitialized) nick?.let { metadataChannel.child(channel).child("nick").setValue(it).subscribe() }
    }
}
