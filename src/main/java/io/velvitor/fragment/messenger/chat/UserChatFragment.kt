/*
 * Runs a one-to-one chat on top of ChatFragment. It observes the channel's messages from
 * ChatMessageController, turns them into IN and OUT rows, and records the newest incoming time as
 * read. It subscribes to the channel in onViewCreated and unsubscribes in onDestroy. On resume it
 * marks the contact as the current chat, clears the contact's notifications and follows the
 * profile for the title. The menu opens the stored secrets and the member list. The coin callbacks
 * either send the wallet's receive address or hand a payment URI to the wallet tab.
 */
package io.velvitor.fragment.messenger.chat

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.mfcoin.core.coins.MfcoinMain
import com.mfcoin.core.coins.Value
import com.mfcoin.core.uri.CoinURI

import io.velvitor.R
import io.velvitor.fragment.messenger.dialog.AmountDialog
import io.velvitor.fragment.messenger.dialog.CoinOperationDialog
import io.velvitor.fragment.messenger.dialog.SecretsDialog
import io.velvitor.fragment.messenger.dialog.UsersListDialog
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.navigation.NavigationState
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.UserProfile
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

// The chat with a contact: "channel" is the chat's uid, "channelId" the contact's address book uid
open class UserChatFragment : ChatFragment(),
    CoinOperationDialog.IOperationRequestDialogListener,
    AmountDialog.IAmountDialogListener {

    /**
     * Filled in from the address book by a background read started in onViewCreated. It stays null
     * until that read completes.
     */
    var addressBookRecord: AddressBookRecord? = null

    /**
     * Set in onViewCreated. Calling refresh() before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var refreshListener: SwipeRefreshLayout.OnRefreshListener

    // Shows the contact's nick as the title; observed again at each resume
    private val titleObserver = Observer<UserProfile?> { if (it != null) activity?.title = it.nick }

    override fun send(channel: String, message: String) {
        // Without a contact id nothing is sent, and empty messages are dropped as well.
        val userId = channelId ?: return
        if (message.isNotEmpty()) {
            messengerService.sendUserMessage(channel, message, userId)
        }
    }

    override fun deleteMessage(channel: String, key: String) {
        messengerService.deleteUserMessage(channel, key)
    }

    /**
     * Runs the same listener as the swipe gesture, so both paths clear the list and reload the
     * channel.
     */
    override fun refresh() {
        refreshListener.onRefresh()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE

        // The record is read on a background thread, and Anko's onComplete assigns it on the main
        // thread.
        channelId?.let { userId ->
            doAsync {
                val record = DatabaseHolder.getDatabase().addressBookRecordDao.read(userId)
                onComplete { addressBookRecord = record }
            }
        }

        // Used to tell this user's own messages (OUT) from the other side's (IN).
        val myId = ChatContext.getUserId(view.context)
        ChatMessageController.getChannelMessages(channel).observe(viewLifecycleOwner, Observer { messages ->
            view.findViewById<SwipeRefreshLayout>(R.id.swipe).isRefreshing = false
            // A null list is ignored and null entries are dropped.
            val shown = messages?.filterNotNull() ?: return@Observer
            messagesAdapter.setMessages(shown.mapTo(ArrayList()) {
                ViewHolderMessage(if (it.user == myId) ViewHolderMessage.Type.OUT else ViewHolderMessage.Type.IN, it)
            })
            view.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).scrollToPosition(messagesAdapter.lastIndex)
            // Example: incoming times 100 and 250 plus an own message at 300 give 250 as the last
            // read time. With no incoming messages nothing is recorded.
            shown.filter { it.user != myId }.maxOfOrNull { it.time }?.let {
                messengerService.setLastReadUserMessageTime(channel, it)
            }
        })
        // Subscribes after the observer is in place. onDestroy ends this subscription with
        // unsubscribeChannel.
        ChatMessageController.subscribeChannel(channel, this, view.context)

        refreshListener = SwipeRefreshLayout.OnRefreshListener {
            // The adapter is emptied before the controller reloads the channel's messages.
            messagesAdapter.clear()
            ChatMessageController.reloadMessages(channel, this, view.context)
        }
        view.findViewById<SwipeRefreshLayout>(R.id.swipe).setOnRefreshListener(refreshListener)
    }

    override fun onResume() {
        super.onResume()
        val activity = activity ?: return
        channelId?.let { userId ->
            ChatContext.currentChannelUserId = userId
            NotificationHelper.clearAllChannelNotify(activity, userId)
            // GroupChatFragment skips the profile-based title.
            if (this !is GroupChatFragment) {
                // titleObserver is removed and added again on each resume, bound to this
                // fragment's lifecycle.
                ChatMessageController.getUserProfile(userId, activity).removeObserver(titleObserver)
                ChatMessageController.getUserProfile(userId, activity).observe(this, titleObserver)
            }
        }
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = arguments?.getString("secret_channel_key")
    }

    override fun onPause() {
        (activity as? AppCompatActivity)?.supportActionBar?.subtitle = null
        super.onPause()
    }

    override fun onDestroy() {
        ChatMessageController.unsubscribeChannel(this)
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Drops any items already in the menu, so only user_chat_menu's items remain.
        menu.clear()
        inflater.inflate(R.menu.user_chat_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.secrets -> {
                // Without a contact id the item is still reported as handled, and no dialog opens.
                val userId = channelId ?: return true
                doAsync {
                    // The secrets are read on a background thread. The dialog is built and shown
                    // from onComplete on the main thread, with the secrets as a Parcelable array
                    // under "SECRETS".
                    val secrets = DatabaseHolder.getDatabase().channelSecretRecordDao.getAll(userId)
                    onComplete {
                        val dialog = SecretsDialog()
                        dialog.arguments = Bundle().apply { putParcelableArray("SECRETS", secrets.toTypedArray()) }
                        dialog.show(childFragmentManager, "SecretsDialog")
                    }
                }
                return true
            }
            R.id.users_list -> {
                val dialog = UsersListDialog()
                // The list dialog is keyed by the chat uid (channel), not the contact id.
                dialog.arguments = Bundle().apply { putString("channelId", channel) }
                dialog.show(childFragmentManager, "UsersListDialog")
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Sends this user's receive address as a coin URI
    override fun onSendAddressClick() {
        // A null address means no wallet account is available, which is reported with a toast.
        val address = messengerService.getWalletAccount()?.receiveAddress
        if (address == null) {
            Toast.makeText(context, R.string.no_wallet_pocket_selected, Toast.LENGTH_LONG).show()
            return
        }
        // Sent through send(), so the message goes out only when a contact id is set. The URI is
        // built with the other three parameters null.
        send(channel, CoinURI.convertToCoinURI(address, null, null, null))
    }

    override fun onSendCoinClick() {
        // The entered text comes back through onAmountDialogPositiveClick, which this fragment
        // implements.
        AmountDialog().show(childFragmentManager, "AmountDialog")
    }

    // Opens the wallet's send screen filled in with the contact's address and the amount
    override fun onAmountDialogPositiveClick(amountText: String) {
        val userId = channelId ?: return
        try {
            val type = MfcoinMain.get()
            // Blank or whitespace-only text gives a null amount. Otherwise Value.parse reads the
            // trimmed text for the Mfcoin type.
            val amount = amountText.trim().takeIf { it.isNotEmpty() }?.let { Value.parse(type, it) }
            // The contact id is turned into an address for the payment URI. The URI is stored in
            // NavigationState as MAKE_PAYMENT, and the wallet menu item is clicked in code to
            // switch tabs.
            NavigationState.putState(NavigationState.State.MAKE_PAYMENT,
                CoinURI.convertToCoinURI(type.newAddress(userId), amount, null, null))
            activity?.findViewById<View>(R.id.menu_item_wallet)?.performClick()
        } catch (e: Exception) {
            // Any exception from parsing, building the address or building the URI is shown as a
            // toast with its message.
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
