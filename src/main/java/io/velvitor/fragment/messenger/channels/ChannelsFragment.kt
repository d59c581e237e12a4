package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import android.content.Context
import android.content.DialogInterface
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import com.google.android.material.floatingactionbutton.FloatingActionButton
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.SortedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.util.Base64
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

import io.velvitor.VelviTorApplication
import io.velvitor.Mode
import io.velvitor.R
import io.velvitor.fragment.ChooseFragment
import io.velvitor.fragment.home.HomeFragment
import io.velvitor.fragment.messenger.chat.ChatFragment
import io.velvitor.fragment.messenger.chat.GroupChatFragment
import io.velvitor.fragment.messenger.chat.SupportChatFragment
import io.velvitor.fragment.messenger.chat.UserChatFragment
import io.velvitor.fragment.messenger.chat.ZoomingRecyclerView
import io.velvitor.fragment.messenger.dialog.BottomSheetDialog
import io.velvitor.fragment.messenger.dialog.ChannelDialog
import io.velvitor.fragment.messenger.dialog.ContactDialog
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.fragment.settings.ProfileFragment
import io.velvitor.messenger.ChatContext
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.SupportMessageController
import io.velvitor.messenger.entity.Channel
import io.velvitor.messenger.notification.NotificationHelper
import io.velvitor.messenger.service.IMessengerService
import io.velvitor.messenger.shared.NotificationState
import io.velvitor.navigation.NavigationState
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.GroupProfile
import io.velvitor.persistence.room.entity.UserProfile
import io.velvitor.ui.AvatarImage
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

import java.security.MessageDigest
import java.text.DateFormat

import org.jetbrains.anko.doAsync

class ChannelsFragment : Fragment(),
	ContactDialog.NoticeDialogListener,
	ChannelDialog.IChannelDialogListener,
	BottomSheetDialog.BottomSheetListener {
	
	enum class LayoutType(internal val index: Int) {
		SUPPORT(0),
		USER(1),
		GROUP(2);
		
		companion object {
			/**
			 * This is the inverse of index. An unknown view type throws rather than falling back
			 * to some tile.
			 */
			internal fun getType(index: Int): LayoutType {
				return when (index) {
					SUPPORT.index -> SUPPORT
					USER.index -> USER
					GROUP.index -> GROUP
					else -> throw IllegalStateException("index not found: $index")
				}
			}
		}
	}
	
	/**
	 * Mutable view state for one tile, filled in by the adapter's observers. The defaults render
	 * an empty tile with no text, no unread badge and no tick.
	 */
	class ChannelDataWrapper(val addressBookRecord: AddressBookRecord) {
		var userProfile: UserProfile? = null
		var groupProfile: GroupProfile? = null
		var avatar: BitmapDrawable? = null
		var lastMessageDate: String = ""
		var lastMessage: String = ""
		var messagesCount: Int = 0
		var tickStatus: TickStatus = TickStatus.GONE
		var channelDelete: Boolean = false
		
		enum class TickStatus {
			GONE,
			RECEIVED,
			READ
		}
	}
	
	internal lateinit var adapter: UserAdapter
	
	private val container = CompositeDisposable()
	
	private lateinit var disposable: Disposable
	
	internal lateinit var messengerService: IMessengerService
	
	val messengerState = NotificationState
	
	private val navigationState = NavigationState
	
	companion object {
		/**
		 * Short date and time in the device's default locale.
		 */
		val dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)!!
	}
	
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		
		// This is needed for onCreateOptionsMenu and onOptionsItemSelected to be called.
		this.setHasOptionsMenu(true)
		
		// The database must be initialized before getDatabase below.
		this.context?.let {
			DatabaseHolder.initialize(it)
		}
		
		// The consumer uses adapter, which is assigned only in onViewCreated, so the first list is
		// expected after the view exists. Results are delivered on the main thread because the
		// adapter is touched directly.
		container.add(DatabaseHolder.getDatabase().addressBookRecordRxDao.all
			.toObservable()
			.observeOn(AndroidSchedulers.mainThread())
			.subscribe(Consumer { adapter.updateDataList(it) })
		)
	}
	
	override fun onChannelDialogPositiveClick(dialog: DialogFragment, recordInfo: RecordInfo) {
		doAsync(task = SaveChannelTask(this, recordInfo))
	}
	
	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		// OPEN_CHAT with channelId "support" goes to the support chat. Any other id, or "" when it
		// is null, is opened as an address book record, and other states are ignored.
		disposable = messengerState.subject.subscribe { state ->
			when (state) {
				NotificationState.State.OPEN_CHAT ->
					if (NotificationState.channelId == "support") {
						openSupportChannel()
					} else {
						openUserChannel(NotificationState.channelId ?: "")
					}
				else -> {
				}
			}
		}
		
		// In SIMPLE and INIT modes the support chat opens as soon as the view is created.
		val isRegistered = (activity?.application as VelviTorApplication).mode == Mode.SIMPLE ||
			(activity?.application as VelviTorApplication).mode == Mode.INIT
		
		if (isRegistered) {
			openSupportChannel()
		}
		
		return inflater.inflate(R.layout.mfc_msg_chats_view, container, false)
	}
	
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		activity?.let {
			DatabaseHolder.initialize(it)
			
			adapter = UserAdapter()
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler)?.adapter = adapter
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler)?.layoutManager = LinearLayoutManager(context)
		}
		
		getView()!!.findViewById<FloatingActionButton>(R.id.floatingActionButton)
			?.setOnClickListener(object : View.OnClickListener {
				override fun onClick(view: View?) {
					val dialog = ContactDialog()
					dialog.show(this@ChannelsFragment.childFragmentManager, "NoticeDialogFragment")
				}
			})
		
		// The channelId argument is consumed once, and removing it keeps a recreated view from
		// reopening the same channel. A key holding a null string leaves the bundle untouched and
		// opens nothing.
		arguments?.let {
			if (it.containsKey("channelId")) {
				val channelId = it.getString("channelId") ?: return@let
				
				it.remove("channelId")
				
				doAsync(task = OpenChannelByIdTask(channelId, this))
			}
		}
	}
	
	/**
	 * Opens the support chat, or falls back to the root screen while no user is signed in.
	 */
	private fun openSupportChannel() {
		val isRegistered = (activity?.application as VelviTorApplication).mode == Mode.SIMPLE
			|| (activity?.application as VelviTorApplication).mode == Mode.INIT
		
		// This uses the FirebaseApp registered under the name "application"; getInstance throws if
		// no app was initialized with that name.
		val auth = FirebaseAuth.getInstance(FirebaseApp.getInstance("application"))
		auth.uid?.let {
			// The call passes "support" as userId and the signed-in uid as channel, so the
			// fragment gets channelId "support" and the transaction tag is the uid. The support
			// chat goes on the back stack only when the mode is neither SIMPLE nor INIT.
			navigateToChannel("support", it, SupportChatFragment(), !isRegistered)
		} ?: run {
			Toast.makeText(context, "Ожидание запуска сервиса поддержки", Toast.LENGTH_SHORT).show()
			
			fragmentManager?.beginTransaction()?.apply {
				if ((activity?.application as VelviTorApplication).mode == Mode.INIT)
					replace(R.id.content, ChooseFragment(), "root")
				else
					replace(R.id.content, HomeFragment(), "root")
			}?.commit()
		}
	}
	
	private fun openUserChannel(addressBookRecordUid: String) {
		activity?.let {
			DatabaseHolder.initialize(it)
			
			doAsync(task = OpenUserChannelTask(it, this, addressBookRecordUid))
		}
	}
	
	fun createUserChatFragment(record: AddressBookRecord): ChatFragment {
		val fragment = if (record.isChannel) {
			GroupChatFragment()
		} else {
			UserChatFragment()
		}
		
		record.secret?.let {
			val arguments = Bundle()
			// SHA-256 yields 32 bytes, which Base64 with NO_WRAP turns into 44 characters. Taking
			// the first 8 therefore never runs out of range, and those 8 characters encode the
			// first 6 digest bytes.
			val secretChannelKey = getSecretMnemonic(it).substring(0, 8)
			arguments.putString("secret_channel_key", secretChannelKey)
			fragment.arguments = arguments
		}
		
		return fragment
	}
	
	private fun getSecretMnemonic(secret: ByteArray): String {
		val md = MessageDigest.getInstance("SHA-256")
		md.update(secret)
		return Base64.encodeToString(md.digest(), Base64.NO_WRAP)
	}
	
	fun navigateToChannel(userId: String, channel: String, fragment: Fragment, inBackStack: Boolean) {
		// Arguments already set by createUserChatFragment are extended rather than replaced, so
		// secret_channel_key survives alongside channel and channelId.
		if (fragment.arguments != null) {
			fragment.arguments?.putString("channel", channel)
			fragment.arguments?.putString("channelId", userId)
		} else {
			val arguments = Bundle()
			arguments.putString("channel", channel)
			arguments.putString("channelId", userId)
			
			fragment.arguments = arguments
		}
		
		childFragmentManager.beginTransaction().apply {
			replace(R.id.content, fragment, channel)
			
			if (inBackStack) {
				addToBackStack(channel)
			}
		}.apply {
			// The transaction is built either way but committed only while this fragment is added;
			// otherwise it is dropped. State loss is allowed because callers such as the
			// notification-state subscription can fire after the state was saved.
			if (this@ChannelsFragment.isAdded)
				commitAllowingStateLoss()
		}
	}
	
	abstract inner class ChannelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		protected val avatarImage: AvatarImage = itemView.findViewById(R.id.channel_avatar)
		
		protected val tileLayout: LinearLayout = itemView.findViewById(R.id.tile_layout)
		protected val userName = itemView.findViewById<TextView>(R.id.username)
		protected val lastMessage = itemView.findViewById<TextView>(R.id.last_message)
		protected val lastMessageDate = itemView.findViewById<TextView>(R.id.last_message_date)
		protected val messagesCount = itemView.findViewById<TextView>(R.id.user_messages)
		protected val userTick = itemView.findViewById<ImageView>(R.id.user_tick)
		
		init {
			// Each tile's views are registered with the list for zooming, so holders must only be
			// created while the fragment view exists.
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(userName)
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(lastMessage)
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(lastMessageDate)
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(messagesCount)
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(userTick)
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).addViewForResize(avatarImage)
		}
		
		abstract fun onBind(data: ChannelDataWrapper)
		
		protected open fun updateUI(wrapper: ChannelDataWrapper) {
			val nick = wrapper.addressBookRecord.nick
			
			if (wrapper.addressBookRecord.isChannel) {
				wrapper.groupProfile.let {
					if (it != null) {
						// The name shows "local nick (profile nick)" only when the local nick is
						// set and differs. For example, nick "Bob" with profile "Robert" gives
						// "Bob (Robert)", while an empty nick or "Robert" gives just "Robert".
						userName.text = if (!(nick.isNullOrEmpty() || nick == it.nick)) {
							"$nick (${it.nick})"
						} else {
							it.nick
						}
						
						avatarImage.attrs.text = it.nick
						
						val avatar = wrapper.avatar
						if (avatar != null) {
							avatarImage.background = avatar
						} else {
							setDefaultBackground(context, avatarImage, false)
						}
					} else {
						userName.text = if (nick.isNullOrEmpty()) "" else nick
						lastMessage.text = ""
						lastMessageDate.text = ""
						messagesCount.text = ""
						userTick.visibility = View.GONE
						
						setDefaultBackground(context, avatarImage, false)
						avatarImage.attrs.text = if (nick.isNullOrEmpty()) "" else nick
					}
				}
			} else {
				wrapper.userProfile.let {
					if (it != null) {
						userName.text = if (!(nick.isNullOrEmpty() || nick == it.nick)) {
							"$nick (${it.nick})"
						} else {
							it.nick
						}
						
						avatarImage.attrs.text = it.nick
						
						val avatar = wrapper.avatar
						if (avatar != null) {
							avatarImage.background = avatar
						} else {
							setDefaultBackground(context, avatarImage, false)
						}
					} else {
						userName.text = if (nick.isNullOrEmpty()) "" else nick
						lastMessage.text = ""
						lastMessageDate.text = ""
						messagesCount.text = ""
						userTick.visibility = View.GONE
						
						setDefaultBackground(context, avatarImage, false)
						avatarImage.attrs.text = if (nick.isNullOrEmpty()) "" else nick
					}
				}
			}
			
			when (wrapper.tickStatus) {
				ChannelDataWrapper.TickStatus.GONE -> userTick.visibility = View.GONE
				ChannelDataWrapper.TickStatus.RECEIVED -> {
					userTick.setImageResource(R.drawable.ic_tick_received)
					userTick.visibility = View.VISIBLE
				}
				ChannelDataWrapper.TickStatus.READ -> {
					userTick.setImageResource(R.drawable.ic_tick_readed)
					userTick.visibility = View.VISIBLE
				}
			}
			
			lastMessage.text = wrapper.lastMessage
			lastMessageDate.text = wrapper.lastMessageDate
			// A count of zero hides the badge; any other count is shown as its decimal value.
			if (0 == wrapper.messagesCount) {
				messagesCount.visibility = View.GONE
			} else {
				messagesCount.text = "${wrapper.messagesCount}"
				messagesCount.visibility = View.VISIBLE
			}
		}
		
		abstract fun setDefaultBackground(context: Context?, avatarImage: AvatarImage, isChannel: Boolean)
	}
	
	internal inner class ViewHolderSupport(itemView: View) : ChannelViewHolder(itemView) {
		override fun setDefaultBackground(context: Context?, avatarImage: AvatarImage, isChannel: Boolean) {
			context?.let { context ->
				avatarImage.background = null
				avatarImage.setColors(ContextCompat.getColor(context, R.color.USER), ContextCompat.getColor(context, R.color.USER_LIGHT))
				avatarImage.invalidate()
			}
		}
		
		override fun onBind(data: ChannelDataWrapper) {
			updateUI(data)
			
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).onBindZoomingViews()
			
			tileLayout.setOnClickListener(SupportTileClickListener(this, data))
		}
	}
	
	internal inner class ViewHolderUser(itemView: View) : ChannelViewHolder(itemView) {
		override fun setDefaultBackground(context: Context?, avatarImage: AvatarImage, isChannel: Boolean) {
			context?.let { context ->
				avatarImage.background = null
				avatarImage.setColors(ContextCompat.getColor(context, R.color.USER), ContextCompat.getColor(context, R.color.USER_LIGHT))
				avatarImage.invalidate()
			}
		}
		
		override fun onBind(data: ChannelDataWrapper) {
			updateUI(data)
			
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).onBindZoomingViews()
			
			tileLayout.setOnClickListener(UserTileClickListener(this, data))
			
			tileLayout.setOnLongClickListener(UserTileLongClickListener(this, data))
		}
		
		override fun updateUI(wrapper: ChannelDataWrapper) {
			super.updateUI(wrapper)
			
			// Both branches set the colour because holders are recycled and would otherwise keep
			// the grey of a deleted channel.
			if (wrapper.channelDelete) {
				context?.let {
					userName.setTextColor(ContextCompat.getColor(it, R.color.gray_medium))
				}
			} else {
				context?.let { userName.setTextColor(ContextCompat.getColor(it, R.color.BLACK)) }
			}
		}
		
		/**
		 * A missing secret, a null chatUid or a channel with no current value all end in the
		 * key-exchange toast below. The toast is skipped only when this chain yields a non-null
		 * result.
		 */
		fun onItemClick(user: AddressBookRecord) {
			val key = user.secret
			if (null != key) {
				val channel = user.chatUid?.let {
					val value = ChatMessageController.getChannel(it).value
					value?.let {
						// With no metadata the chat opens directly. Otherwise it opens if at least
						// one other party is not deleted, and it asks for confirmation only when
						// every party is deleted.
						if (it.otherPartMetadata.entries.isEmpty()) {
							messengerState.putState(NotificationState.State.OPEN_CHAT, user.uid)
						} else {
							val otherPartMetadataEntry = it.otherPartMetadata.entries.find {
								!it.value.deleted
							}
							
							otherPartMetadataEntry?.let {
								messengerState.putState(NotificationState.State.OPEN_CHAT, user.uid)
							} ?: run {
								activity?.let {
									val build = AlertDialog.Builder(it)
									
									build
										.setTitle(getString(R.string.chat_deleted_title))
										.setMessage(getString(R.string.chat_deleted_message))
										.setIcon(R.drawable.icon)
										.setCancelable(true)
										.setPositiveButton(
											getString(R.string.button_continue),
											OpenDeletedChatClickListener(this, user))
										.setNegativeButton(R.string.cancel, CancelOpenDeletedChatClickListener)
									val alert = build.create()
									alert.show()
								}
							}
						}
					}
				}
				
				if (null != channel) {
					return
				}
			}
			
			Toast.makeText(
				activity,
				getString(R.string.key_exchange),
				Toast.LENGTH_LONG).show()
		}
	}
	
	internal inner class ViewHolderGroup(itemView: View) : ChannelViewHolder(itemView) {
		override fun setDefaultBackground(context: Context?, avatarImage: AvatarImage, isChannel: Boolean) {
			context?.let { context ->
				avatarImage.background = null
				avatarImage.setColors(ContextCompat.getColor(context, R.color.CHANNEL), ContextCompat.getColor(context, R.color.CHANNEL_LIGHT))
				avatarImage.invalidate()
			}
		}
		
		override fun onBind(data: ChannelDataWrapper) {
			updateUI(data)
			
			getView()!!.findViewById<ZoomingRecyclerView>(R.id.channels_recycler).onBindZoomingViews()
			
			tileLayout.setOnClickListener(GroupTileClickListener(this, data))
			
			tileLayout.setOnLongClickListener(GroupTileLongClickListener(this, data))
		}
		
		override fun updateUI(wrapper: ChannelDataWrapper) {
			super.updateUI(wrapper)
			
			// The bit test keeps the subtraction equal to clearing the flag; subtracting while the
			// bit is unset would alter the other paint flags. After this, a recycled group holder
			// shows no strike-through.
			if (Paint.STRIKE_THRU_TEXT_FLAG == (userName.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)) {
				userName.paintFlags = userName.paintFlags - Paint.STRIKE_THRU_TEXT_FLAG
			}
		}
	}
	
	internal inner class UserAdapter : RecyclerView.Adapter<ChannelViewHolder>() {
		private var data = SortedList(ChannelDataWrapper::class.java, ChannelSortCallback(this, this))
		
		private val userProfileObservers = mutableMapOf<String, Observer<UserProfile?>>()
		private val groupProfileObservers = mutableMapOf<String, Observer<GroupProfile?>>()
		private val messageObservers = mutableMapOf<String, Observer<Channel?>>()
		private val messagesCountObservers = mutableSetOf<Observer<Map<String, Int>?>>()
		
		/**
		 * Every emission of the address book rebuilds the list from scratch. All observers are
		 * detached first, then the support entry is re-added, then one entry and its observers per
		 * record, followed by a single full refresh.
		 */
		internal fun updateDataList(dataList: List<AddressBookRecord>) {
			data.clear()
			unsubscribe()
			
			propagateSupport()
			
			dataList.forEach {
				propagate(it)
			}
			
			notifyDataSetChanged()
		}
		
		private fun propagateSupport() {
			val support = AddressBookRecord("support").apply {
				nick = getString(R.string.support)
				chatUid = "support"
			}
			
			val channel = ChannelDataWrapper(support)
			data.add(channel)
			
			subscribeMessageCounter(channel, support)
			
			// These observers are not kept in the maps. Unsubscribe removes them with
			// removeObservers for this fragment, which also drops any other observer this fragment
			// holds on those two LiveData.
			SupportMessageController.lastMessageTime.observe(this@ChannelsFragment, SupportLastMessageTimeObserver(this, channel))
			SupportMessageController.lastMessage.observe(this@ChannelsFragment, SupportLastMessageObserver(this, channel))
		}
		
		private fun subscribeMessageCounter(channel: ChannelDataWrapper, chat: AddressBookRecord) {
			val observer = MessageCountObserver(this, channel, chat)
			
			// All counters share the single chatMessageCount LiveData, so each observer is tracked
			// individually to be removed one by one.
			messagesCountObservers.add(observer)
			
			NotificationHelper
				.chatMessageCount
				.observe(this@ChannelsFragment, observer)
		}
		
		private fun propagate(record: AddressBookRecord) {
			val channel = ChannelDataWrapper(record)
			data.add(channel)
			
			record.chatUid?.let { recipientUid ->
				val observer = LastMessageObserver(this, channel, record)
				
				// The maps are keyed by the uid the LiveData was fetched with, so unsubscribe can
				// fetch the same LiveData again to detach each observer.
				messageObservers[recipientUid] = observer
				
				ChatMessageController.getChannel(recipientUid).observe(this@ChannelsFragment, observer)
			}
			
			subscribeMessageCounter(channel, record)
			
			if (record.isChannel) {
				val observer = GroupProfileObserver(this, channel)
				
				groupProfileObservers[record.uid] = observer
				
				ChatMessageController.getGroupProfile(record.uid, activity).observe(this@ChannelsFragment, observer)
			} else {
				val observer = UserProfileObserver(this, channel)
				
				userProfileObservers[record.uid] = observer
				
				ChatMessageController.getUserProfile(record.uid, activity).observe(this@ChannelsFragment, observer)
			}
		}
		
		override fun getItemViewType(position: Int): Int {
			return when {
				data[position].addressBookRecord.isChannel -> LayoutType.GROUP.index
				// Channels are tested first, so a channel record whose uid is "support" still gets
				// the group tile.
				data[position].addressBookRecord.uid == "support" -> LayoutType.SUPPORT.index
				else -> LayoutType.USER.index
			}
		}
		
		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
			return when (LayoutType.getType(viewType)) {
				LayoutType.SUPPORT -> {
					ViewHolderSupport(
						LayoutInflater.from(parent.context)
							.inflate(
								R.layout.mfc_msg_channels_support_tile,
								parent,
								false))
				}
				LayoutType.USER -> {
					ViewHolderUser(
						LayoutInflater.from(parent.context)
							.inflate(
								R.layout.mfc_msg_channels_user_tile,
								parent,
								false))
				}
				LayoutType.GROUP -> {
					ViewHolderGroup(
						LayoutInflater.from(parent.context)
							.inflate(
								R.layout.mfc_msg_channels_group_tile,
								parent,
								false))
				}
			}
		}
		
		override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
			holder.onBind(data[position])
		}
		
		override fun getItemCount() = data.size()
		
		fun unsubscribe() {
			userProfileObservers.forEach { (uid, observer) ->
				ChatMessageController.getUserProfile(uid, activity).removeObserver(observer)
			}
			
			groupProfileObservers.forEach { (uid, observer) ->
				ChatMessageController.getGroupProfile(uid, activity).removeObserver(observer)
			}
			
			messageObservers.forEach { (uid, observer) ->
				ChatMessageController.getChannel(uid).removeObserver(observer)
			}
			
			messagesCountObservers.forEach { observer ->
				NotificationHelper
					.chatMessageCount
					.removeObserver(observer)
			}
			
			SupportMessageController.lastMessageTime.removeObservers(this@ChannelsFragment)
			SupportMessageController.lastMessage.removeObservers(this@ChannelsFragment)
			
			userProfileObservers.clear()
			groupProfileObservers.clear()
			messageObservers.clear()
			messagesCountObservers.clear()
		}
	}
	
	override fun onAttach(context: Context) {
		super.onAttach(context)
		
		// The host activity must implement IMessengerService, or attaching throws
		// ClassCastException.
		messengerService = context as IMessengerService
	}
	
	override fun onResume() {
		super.onResume()
		navigationState.putState(NavigationState.State.MESSENGER)
		activity?.title = getString(R.string.velvitor_message_title)
	}
	
	/**
	 * Observers and subscriptions are released before the superclass call. Because adapter and
	 * disposable are lateinit, this assumes onViewCreated and onCreateView have run.
	 */
	override fun onDestroy() {
		ChatMessageController.unsubscribeChannel(this)
		
		adapter.unsubscribe()
		
		disposable.dispose()
		container.dispose()
		
		super.onDestroy()
	}
	
	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.users_list_menu, menu)
		super.onCreateOptionsMenu(menu, inflater)
	}
	
	/**
	 * Only the profile item reports the event as consumed; the dialog items fall through to false.
	 */
	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.info -> {
				childFragmentManager
					.beginTransaction()
					?.apply {
						replace(R.id.content, ProfileFragment(), "profile")
						addToBackStack("profile")
					}
					?.commit()
				
				return true
			}
			R.id.add_channel -> {
				val dialog = ChannelDialog()
				dialog.show(childFragmentManager, "NoticeDialogFragment")
			}
			R.id.add_user_item -> {
				val dialog = ContactDialog()
				dialog.show(childFragmentManager, "NoticeDialogFragment")
			}
			R.id.add_user -> {
				val dialog = ContactDialog()
				dialog.show(childFragmentManager, "NoticeDialogFragment")
			}
		}
		
		return false
	}
	
	/**
	 * This runs off the main thread. An existing record is only renamed; a new one is stored as a
	 * contact, not a channel, and only then is a key request sent.
	 */
	override fun onContactDialogPositiveClick(dialog: DialogFragment, recordInfo: RecordInfo) {
		doAsync {
			val record = DatabaseHolder.getDatabase().addressBookRecordDao.read(recordInfo.uid)
			if (null != record) {
				record.nick = recordInfo.name
				
				DatabaseHolder.getDatabase().addressBookRecordDao.update(record)
			} else {
				val record = AddressBookRecord(recordInfo.uid)
				
				record.nick = recordInfo.name
				record.isChannel = false
				
				DatabaseHolder.getDatabase().addressBookRecordDao.insert(record)
				
				messengerService.sendKeyRequest(recordInfo.uid)
			}
		}
	}
	
	override fun onEditClick(recordInfo: RecordInfo) {
		if (recordInfo.channel) {
			val dialog = ChannelDialog()
			val bundle = Bundle()
			bundle.putParcelable("recordInfo", recordInfo)
			dialog.arguments = bundle
			
			dialog.show(childFragmentManager, "NoticeDialogFragment")
		} else {
			val dialog = ContactDialog()
			val bundle = Bundle()
			bundle.putParcelable("recordInfo", recordInfo)
			dialog.arguments = bundle
			
			dialog.show(childFragmentManager, "NoticeDialogFragment")
		}
	}
	
	override fun onDeleteClick(recordInfo: RecordInfo) {
		// Delete the user from address book.
		activity?.let {
			val builder = AlertDialog.Builder(it)
			
			builder
				.setTitle(R.string.delete_contact)
				.setMessage(R.string.need_delete_contact)
				.setIcon(R.drawable.icon)
				.setCancelable(true)
				.setPositiveButton(
					R.string.delete,
					DialogInterface.OnClickListener { dialog, id ->
						dialog.cancel()
						
						// Nothing is deleted if the fragment has lost its context by the time the
						// button is pressed. Notifications for the uid are cleared after the
						// delete request.
						context?.let {
							messengerService.deleteChannel(ChatContext.getUserId(it), recordInfo.uid)
							NotificationHelper.clearAllChannelNotify(it, recordInfo.uid)
						}
					})
				.setNegativeButton(R.string.cancel, CancelDeleteContactClickListener)
			val alert = builder.create()
			alert.show()
		}
	}
}
