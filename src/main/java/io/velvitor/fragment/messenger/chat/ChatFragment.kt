/*
 * Runs a chat screen: it lists a channel's messages in a sorted, de-duplicated adapter, sends
 * typed text and keeps an unsent draft per channel. The host activity supplies the messenger
 * service, and the fragment arguments supply the channel. Subclasses provide the actual sending,
 * deleting and refreshing. Each message row fills its text, links and date from the message, then
 * follows LiveData for sender profile or delivery state until the row is bound again. The owning
 * fragment's lifecycle ends those observations. Touching a coin link in an outgoing message first
 * asks the user to confirm.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.mfcoin.core.wallet.WalletPocketHD

import io.velvitor.R
import io.velvitor.fragment.messenger.dialog.CoinOperationDialog
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.SupportMessageController
import io.velvitor.messenger.entity.Channel
import io.velvitor.messenger.service.IMessengerService
import io.velvitor.navigation.NavigationState
import io.velvitor.ui.AvatarImage
import io.velvitor.wallet.WalletApplication

import java.text.DateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashSet
import java.util.regex.Pattern

abstract class ChatFragment : Fragment(), TextWatcher {

    internal val messagesAdapter = MessageAdapter()
    /**
     * Set in onAttach from the required "channel" argument, so it is available before any view
     * callback runs.
     */
    protected lateinit var channel: String
    protected lateinit var messengerService: IMessengerService
    /**
     * Optional "channel" companion argument; the value "support" makes outgoing rows track support
     * delivery time instead of channel state.
     */
    protected var channelId: String? = null
    /**
     * Filled in onViewCreated from getWalletId; it is an empty string when no address can be read.
     */
    protected var myWalletId: String? = null
    // Removes the keyboard listener from the activity's view once this fragment's view is gone
    private var removeKeyboardVisibilityListener: () -> Unit = {}

    abstract fun send(channel: String, message: String)

    abstract fun deleteMessage(channel: String, key: String)

    abstract fun refresh()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_msg_chat_view, container, false)
    }

    /**
     * The host activity must implement IMessengerService, or the cast throws. A missing "channel"
     * argument throws IllegalStateException, while a missing "channelId" just leaves it null.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        messengerService = context as IMessengerService
        arguments?.getString("channel")?.let {
            channel = it
            channelId = arguments?.getString("channelId")
        } ?: throw IllegalStateException(getString(R.string.no_channel_provided))
    }

    /**
     * Gives the first external address of the wallet's first account, but only when that account
     * is a WalletPocketHD. It returns "" when there is no wallet, no accounts, another account
     * type, or an exception while reading the address.
     */
    private fun getWalletId(): String {
        val wallet = context?.applicationContext?.let { ((it as WalletApplication).wallet) }
        wallet?.let {
            if (it.allAccounts != null && it.allAccounts.isNotEmpty()) {
                val account = it.allAccounts[0]
                if (account != null && account is WalletPocketHD) {
                    try {
                        return account.firstExternalAddress.toString()
                    } catch (e: Exception) {
                        return ""
                    }
                }
            }
        }
        return ""
    }

    /**
     * Uses this.view!!, which is set once onCreateView has returned; every listener here reads
     * views through it later as well.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        this.view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).layoutManager = LinearLayoutManager(context)
        this.view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).adapter = messagesAdapter

        this.view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).setHasFixedSize(true)
        myWalletId = getWalletId()
        this.view!!.findViewById<ImageButton>(R.id.send_button).setOnClickListener {
            val text = this.view!!.findViewById<EditText>(R.id.messageArea)
            // Strips leading and trailing characters up to and including the space code before
            // handing the text to the subclass. The field is cleared after the send call returns.
            send(channel, text.text.toString().trim { it <= ' ' })
            this.view!!.findViewById<EditText>(R.id.messageArea).setText("")
        }
        this.view!!.findViewById<ImageButton>(R.id.clip_button)
                .setOnClickListener {
                    CoinOperationDialog().show(childFragmentManager, "AmountDialogFragment")
                }

        // Registered here and removed in onDestroyView, so the activity-level listener does not
        // outlive this view.
        setKeyboardVisibilityListener()
        this.view!!.findViewById<EditText>(R.id.messageArea)?.let {
            it.addTextChangedListener(this)
        }
        // The watcher only fires on later edits, so the button state for any text already present
        // is set once by hand.
        setVisibilitySendButton(this.view!!.findViewById<EditText>(R.id.messageArea)?.text.toString())
        this.view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).setOnTouchListener(RefreshOnTouchListener(this))
    }

    override fun onDestroyView() {
        removeKeyboardVisibilityListener()
        super.onDestroyView()
    }

    override fun onDestroy() {
        activity?.let {
            it.title = getString(R.string.velvitor_message_title)
        }
        super.onDestroy()
    }

    /**
     * Restores the channel's saved draft. setText fires onTextChanged, which shows or hides the
     * send button to match.
     */
    override fun onResume() {
        super.onResume()
        NavigationState.putState(NavigationState.State.MESSENGER)
        view!!.findViewById<EditText>(R.id.messageArea).setText(ChatMessageController.getLastMessageChannels(channel))
    }

    /**
     * Saves the current draft under the channel name so onResume can put it back, and clears the
     * current channel user in ChatContext.
     */
    override fun onPause() {
        super.onPause()
        ChatContext.setCurrentChannelUserId(null)
        ChatMessageController.setLastMessageChannels(channel, view!!.findViewById<EditText>(R.id.messageArea).text.toString())

    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        setVisibilitySendButton(s.toString())
    }

    /**
     * Whitespace-only text counts as empty: "  " hides the button, while " a" shows it.
     */
    private fun setVisibilitySendButton(value: String) {
        if (value.trim().isNotEmpty()) view!!.findViewById<ImageButton?>(R.id.send_button)?.visibility = View.VISIBLE
        else view!!.findViewById<ImageButton?>(R.id.send_button)?.visibility = View.GONE
    }

    override fun afterTextChanged(s: Editable?) {
    }

    /**
     * Attaches to the first child of the activity content view and keeps a closure that detaches
     * the same listener instance. If there is no activity, the removal stays a no-op.
     */
    private fun setKeyboardVisibilityListener() {
        activity?.let { activity ->
            val parentView = (activity.findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
            val listener = KeyboardVisibilityListener(parentView, this)
            parentView.viewTreeObserver.addOnGlobalLayoutListener(listener)
            removeKeyboardVisibilityListener = { parentView.viewTreeObserver.removeOnGlobalLayoutListener(listener) }
        }
    }

    /**
     * The position is captured when the long click happens. When the user confirms, the key is
     * read at that position, the subclass deletes it by channel and key, and the row is dropped
     * locally.
     */
    private fun onMessageDelete(adapterPosition: Int) {
        activity?.let {
            val builder = AlertDialog.Builder(it)
            builder
                    .setTitle(R.string.delete_message)
                    .setMessage(R.string.need_delete_message)
                    .setIcon(R.drawable.icon)
                    .setCancelable(true)
                    .setPositiveButton(R.string.delete) { di, _ ->
                        di.cancel()
                        val key = messagesAdapter.list.get(adapterPosition).message.key
                        deleteMessage(channel, key)
                        messagesAdapter.itemRemoved(adapterPosition)
                    }
                    .setNegativeButton(R.string.cancel, CancelDeleteMessageClickListener)

            val alert = builder.create()
            alert.show()
        }

    }

    inner class MessageAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Keys of every message added since the last clear, so the same key is never inserted
         * twice.
         */
        private val fbKeys = HashSet<String>()

        /**
         * Index of the last item, with 0 for an empty list: size 5 gives 4, and size 0 gives 0.
         */
        internal val lastIndex: Int
            get() = if (list.size() > 0)
                list.size() - 1
            else
                0

        /**
         * Ordering and change notifications come from MessageSortCallback, which is given this
         * adapter.
         */
        var list: SortedList<ViewHolderMessage> = SortedList<ViewHolderMessage>(ViewHolderMessage::class.java, MessageSortCallback(this, this))

        /**
         * Type IN maps to layout index 0, and every other type maps to 1. onCreateViewHolder turns
         * the index back into the incoming or outgoing tile.
         */
        override fun getItemViewType(position: Int): Int {
            val type = list.get(position).type
            return if (type == ViewHolderMessage.Type.IN) LayoutType.IN.index else LayoutType.OUT.index
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return when (LayoutType.getType(viewType)) {
                LayoutType.IN -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.mfc_msg_in_message_tile, parent, false)
                    ViewHolderIn(view)
                }
                LayoutType.OUT -> {
                    val inflater = LayoutInflater.from(parent.context)
                    val view = inflater.inflate(R.layout.mfc_msg_out_message_tile, parent, false)
                    ViewHolderOut(view)
                }
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val holder = holder as IBindViewHolder
            val data = list.get(position)
            holder.onBind(data)
        }

        override fun getItemCount(): Int {
            return list.size()
        }

        /**
         * Ignores a holder whose message key was already seen. Otherwise it inserts the holder,
         * records the key and refreshes the whole list.
         */
        fun addMessage(holder: ViewHolderMessage) {
            if (!fbKeys.contains(holder.message.key)) {
                list.add(holder)
                fbKeys.add(holder.message.key)
                notifyDataSetChanged()
            }
        }

        /**
         * Batch form of addMessage: it skips keys already seen, including duplicates within the
         * batch, and refreshes once at the end.
         */
        fun setMessages(result: ArrayList<ViewHolderMessage>) {
            for (message in result) {
                if (!fbKeys.contains(message.message.key)) {
                    list.add(message)
                    fbKeys.add(message.message.key)
                }
            }
            notifyDataSetChanged()
        }

        fun itemRemoved(adapterPosition: Int) {
            list.removeItemAt(adapterPosition)
            notifyItemChanged(adapterPosition)
        }

        /**
         * Clears both the list and the key set, so messages that were cleared can be added again
         * afterwards.
         */
        fun clear() {
            val size = list.size()
            list.clear()
            fbKeys.clear()
            notifyItemRangeRemoved(0, size)
        }
    }

    private enum class LayoutType(internal val index: Int) {
        IN(0), OUT(1);

        companion object {

            /**
             * Reverse of the index mapping; any index other than 0 or 1 throws.
             */
            internal fun getType(index: Int): LayoutType {
                return when (index) {
                    IN.index -> LayoutType.IN
                    OUT.index -> LayoutType.OUT
                    else -> throw IllegalStateException("index not found: " + index)
                }
            }
        }
    }

    /**
     * Holders are inner classes of the fragment, so they reach its view, channel and lifecycle
     * directly.
     */
    internal abstract inner class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), IBindViewHolder {

        protected lateinit var messageView: TextView
        protected lateinit var dateView: TextView
        /**
         * Text sizes as inflated, read in the subclass init blocks before the views are handed to
         * the zooming recycler.
         */
        protected var defaultMessageTextSize: Float = 0.toFloat()
        protected var defaultDateTextSize: Float = 0.toFloat()
        // Stops the observer of the message this holder showed before
        private var unobserve: () -> Unit = {}

        override fun onBind(data: ViewHolderMessage) {
            // A recycled holder first stops following the previous message's LiveData, so old
            // updates cannot overwrite this row.
            unobserve()
            view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).onBindZoomingViews()

            messageView.text = data.message.message
            // Links web, email, phone and map text first, then adds coin links. The pattern runs
            // to the end of the line, so "pay mfcoin:abc" links "mfcoin:abc".
            Linkify.addLinks(messageView, Linkify.ALL)
            val pattern = Pattern.compile("mfcoin:.*", Pattern.CASE_INSENSITIVE)
            Linkify.addLinks(messageView, pattern, "mfcoin:")
            // The message time is taken as epoch milliseconds and printed with the shared SHORT
            // date and time format.
            dateView.text = dateFormat.format(Date(data.message.time))
        }

        /**
         * Observes tied to the fragment's lifecycle. Only the latest observer is remembered for
         * removal, so each bind should call this at most once.
         */
        protected fun <T> observe(liveData: LiveData<T>, observer: Observer<in T>) {
            liveData.observe(this@ChatFragment, observer)
            unobserve = { liveData.removeObserver(observer) }
        }
    }

    internal inner class ViewHolderIn(itemView: View) : BaseViewHolder(itemView) {
        val avatar: AvatarImage? = itemView.findViewById<AvatarImage>(R.id.ava_in)
        val userName = itemView.findViewById<TextView>(R.id.user_name)

        /**
         * Registers the text views with the zooming recycler so they take part in its resizing.
         */
        init {
            messageView = itemView.findViewById<TextView>(R.id.message_text_in)
            dateView = itemView.findViewById<TextView>(R.id.message_text_in_date)
            defaultMessageTextSize = messageView.textSize
            defaultDateTextSize = dateView.textSize
            view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).addViewForResize(messageView)
            view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).addViewForResize(dateView)
        }

        override fun onBind(data: ViewHolderMessage) {
            super.onBind(data)

            // Reads only the channel's current value, without observing it. The user name shows
            // only for group channels, and the sender profile is then followed for this row.
            val channelValue = ChatMessageController.getChannel(channel)
            val channel: Channel? = channelValue.value
            channel?.let {
                if (it.isGroupChannel) userName.visibility = View.VISIBLE
                observe(ChatMessageController.getUserProfile(data.message.user, activity),
                        SenderProfileObserver(this, data))
            } ?: run {
                // When the channel value is not yet known, only a message from the user "support"
                // gets a label, written into the avatar's attrs.
                if (data.message.user == "support") {
                    avatar?.let {
                        it.attrs?.let {
                            it.text = getString(R.string.support)
                        }
                    }
                }
            }

        }
    }

    internal inner class ViewHolderOut(itemView: View) : BaseViewHolder(itemView), View.OnLongClickListener {
        val messageState = itemView.findViewById<ImageView>(R.id.message_state)

        init {
            messageView = itemView.findViewById<TextView>(R.id.message_text_out)
            dateView = itemView.findViewById<TextView>(R.id.message_text_out_date)
            defaultMessageTextSize = messageView.textSize
            defaultDateTextSize = dateView.textSize
            view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).addViewForResize(messageView)
            view!!.findViewById<ZoomingRecyclerView>(R.id.messagesRecycler).addViewForResize(dateView)
        }

        override fun onBind(data: ViewHolderMessage) {
            // Reset before binding, so a recycled row does not keep the coin-link touch handler
            // from an earlier message.
            this.messageView.movementMethod = null
            super.onBind(data)
            itemView.setOnLongClickListener(this)
            // Runs after Linkify in super.onBind, so the spans just added are checked. The first
            // URL containing "mfcoin:" installs the confirming handler.
            for (urlSpan in this.messageView.urls) {
                val url = urlSpan.url
                if (url.contains("mfcoin:")) {
                    this.messageView.movementMethod = MovementCheck().instance
                    break
                }
            }

            // Support chats follow the support last-message time; every other channel follows the
            // channel LiveData. The observer compares either against this message to show its
            // state.
            if (channelId == "support") {
                observe(SupportMessageController.lastMessageTime,
                        SupportMessageStateObserver(this, data))
            } else {
                observe(ChatMessageController.getChannel(channel),
                        MessageStateObserver(this, data))
            }

        }

        /**
         * Returning true consumes the long press, so no click follows it.
         */
        override fun onLongClick(v: View?): Boolean {
            onMessageDelete(adapterPosition)
            return true
        }
    }

    internal interface IBindViewHolder {
        fun onBind(data: ViewHolderMessage)
    }

    companion object {
        private val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    }

    internal inner class MovementCheck : LinkMovementMethod() {
        private var sInstance: MovementCheck? = null
        val instance: MovementCheck
            get() = sInstance ?: MovementCheck().also { it.sInstance = it }

        /**
         * On finger lift it only shows the warning dialog, and confirming hands the same widget,
         * buffer and event to FollowCoinLinkClickListener. It returns false, so this method itself
         * never opens the link.
         */
        override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {

            if (event.getAction() == MotionEvent.ACTION_UP) {
                activity?.let {
                    val builder = AlertDialog.Builder(it)
                    builder
                            .setTitle(R.string.warning)
                            .setMessage(R.string.move_to_send_fragment_with_my_address)
                            .setCancelable(true)
                            .setPositiveButton(R.string.ok, FollowCoinLinkClickListener(this, widget, buffer, event))
                    val alert = builder.create()
                    alert.show()
                }
            }
            return false
        }

        // Default LinkMovementMethod touch handling, callable from outside this class.
        internal fun superOnTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
            return super.onTouchEvent(widget, buffer, event)
        }
    }

}
