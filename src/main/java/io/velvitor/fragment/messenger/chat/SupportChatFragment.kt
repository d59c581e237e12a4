/*
 * Shows a support chat on top of ChatFragment. Sending and deleting go to the support-specific
 * messenger service calls. Incoming messages arrive through SupportMessageController's observable
 * stream, to which this screen subscribes for its channel. Each message is added to the adapter as
 * incoming or outgoing, and the list scrolls to the end. Pull-to-refresh clears and reloads the
 * list, and onDestroy unsubscribes from the controller.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.Observer
import android.os.Bundle
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.ProgressBar

import io.velvitor.R
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.SupportMessageController
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.messenger.service.FirebaseConnectionState

class SupportChatFragment : ChatFragment(){

    /**
     * Assigned only in onViewCreated, so calling refresh() before the view exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var refreshListener: SwipeRefreshLayout.OnRefreshListener

    override fun send(channel: String, message: String) {
        messengerService.sendSupportMessage(channel, message)
    }

    override fun deleteMessage(channel: String, key: String) {
        messengerService.deleteSupportMessage(channel, key)
    }

    override fun onDestroy() {
        SupportMessageController.unsubscribeMessages()
        super.onDestroy()
    }

    override fun refresh() {
        refreshListener.onRefresh()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu?.clear()
        inflater?.inflate(R.menu.support_chat_menu, menu)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        SupportMessageController.messages.observe(this, Observer<Message> {
            // Every emission stops the refresh spinner, including a null one, before the null
            // check.
            this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe)!!.isRefreshing = false
            if (it != null) {
                // A message whose user equals the channel counts as our own: with channel "u1",
                // user "u1" gives OUT and any other user gives IN.
                val message = if (it.user != channel) ViewHolderMessage(ViewHolderMessage.Type.IN, it) else ViewHolderMessage(ViewHolderMessage.Type.OUT, it)
                messagesAdapter.addMessage(message)
                this.view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler)?.scrollToPosition(messagesAdapter.lastIndex)
            }
        })
        // Without an attached context, no subscription is made and no messages arrive.
        context?.let {
            SupportMessageController.subscribeMessages(channel, it)
        }
        refreshListener = SwipeRefreshLayout.OnRefreshListener {
            context?.let {
                // The observer only appends, so the adapter is cleared first to keep reloaded
                // messages from being listed twice.
                messagesAdapter.clear()
                SupportMessageController.reloadMessages(channel, it)
            }
        }
        this.view!!.findViewById<SwipeRefreshLayout>(R.id.swipe)!!.setOnRefreshListener(refreshListener)
        // Progress bar stays visible until the app connection is up
        FirebaseConnectionState.appConnection.observe(this, Observer<Boolean> {
            // Both null and false keep the bar visible.
            this.view!!.findViewById<ProgressBar>(R.id.progress_bar)!!.visibility = if (it == true) View.GONE else View.VISIBLE
        })


    }

    override fun onResume() {
        activity?.setTitle(getString(R.string.support))
        super.onResume()

        context?.let {
            // Runs on every resume, marking support as the open channel and clearing its pending
            // notifications.
            ChatContext.currentChannelUserId = "support"
            NotificationHelper.clearAllChannelNotify(it, "support")
        }
    }
}
