/*
 * Shows the participants of a group chat channel in a dialog and lets the user add any of them to
 * the address book. The hosting activity, cast to IMessengerService, is asked for the profiles of
 * the channel named by the "channelId" argument, and its callback fills the adapter. Each row then
 * observes that user's profile LiveData from ChatMessageController, so the avatar, nick and
 * not-in-contacts mark update as data arrives. Tapping a marked row asks for confirmation, stores
 * an AddressBookRecord on a background thread and calls sendKeyRequest for that uid.
 */
package io.velvitor.fragment.messenger.dialog

import androidx.lifecycle.Observer
import android.os.Bundle
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.messenger.ChatMessageController
import io.velvitor.messenger.IGroupChatProfilesCallBack
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.messenger.entity.GroupChatUserProfile
import io.velvitor.messenger.service.IMessengerService
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.UserProfile
import io.velvitor.ui.AvatarImage
import org.jetbrains.anko.doAsync

class UsersListDialog : BaseMFDialog() {

    /**
     * Inner so rows can use the dialog's context, activity and getString, and the dialog itself as
     * the lifecycle owner for observers.
     */
    private inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        // Stops the profile observer of the user this row showed before
        private var unobserve: () -> Unit = {}

        fun onBind(data: GroupChatUserProfile) {
            // Rows are recycled, so the old observer must go first, or a late update for the
            // previous uid would overwrite this row.
            unobserve()

            itemView.findViewById<TextView>(R.id.wallet).text = data.uid

            // The black branch is needed as well, since a recycled holder may still carry the gray
            // colour of a deleted-channel row.
            if (data.channelDeleted) {
                context?.let {
                    itemView.findViewById<TextView>(R.id.nick).setTextColor(ContextCompat.getColor(it, R.color.gray_medium))
                }
            } else {
                context?.let { itemView.findViewById<TextView>(R.id.nick).setTextColor(ContextCompat.getColor(it, R.color.BLACK)) }
            }

            // The dialog is the lifecycle owner, so updates arrive only while it is at least
            // started, and the observer is dropped when it is destroyed.
            val profileData = ChatMessageController.getUserProfile(data.uid, activity)
            val observer = Observer<UserProfile?> { profile ->
                if (profile != null) {
                    itemView.findViewById<AvatarImage>(R.id.avatar).background = profile.bitmap
                    itemView.findViewById<AvatarImage>(R.id.avatar).attrs.text = profile.nick
                    itemView.findViewById<TextView>(R.id.nick).text = profile.nick
                    // Only other users who are not yet contacts get the mark and the click; for
                    // one's own entry and existing contacts both are reset, so a recycled row does
                    // not keep them.
                    if (!data.inContactList && !data.isMyId) {
                        itemView.findViewById<TextView>(R.id.in_contact_list_mark).visibility = View.VISIBLE
                        itemView.setOnClickListener {
                            context?.let {
                                AlertDialog.Builder(it)
                                        .setTitle(getString(R.string.add_contact))
                                        .setMessage(getString(R.string.add_contact_message))
                                        .setIcon(R.drawable.icon)
                                        .setCancelable(true)
                                        .setPositiveButton(getString(R.string.add_button)) { dialog, _ ->
                                            dialog.cancel()

                                            // The database insert runs off the main thread, and
                                            // the view changes below run at once without waiting
                                            // for it.
                                            doAsync {
                                                val rec = AddressBookRecord(profile.uid)
                                                rec.nick = profile.nick
                                                DatabaseHolder.getDatabase().addressBookRecordDao.insert(rec)
                                                (activity as IMessengerService?)?.sendKeyRequest(data.uid)
                                            }

                                            // Hiding the mark and dropping the listener keeps the
                                            // row from offering the same add twice.
                                            itemView.findViewById<TextView>(R.id.in_contact_list_mark).visibility = View.GONE
                                            itemView.setOnClickListener(null)

                                        }
                                        .setNegativeButton(R.string.cancel) { dialog, _ ->
                                            dialog.cancel()
                                        }.create().show()
                            }
                        }
                    } else {
                        itemView.findViewById<TextView>(R.id.in_contact_list_mark).visibility = View.GONE
                        itemView.setOnClickListener(null)
                    }
                } else {
                    itemView.findViewById<AvatarImage>(R.id.avatar).background = null
                    itemView.findViewById<TextView>(R.id.nick).text = getString(R.string.loading_message)
                }
            }
            profileData.observe(this@UsersListDialog, observer)
            // Saved so the next onBind of this holder can detach this observer.
            unobserve = { profileData.removeObserver(observer) }

        }
    }


    private inner class Adapter : RecyclerView.Adapter<ViewHolder>() {

        private val data = ArrayList<GroupChatUserProfile>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.users_list_dialog_tile, parent, false))
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.onBind(data[position])
        }

        override fun getItemCount(): Int = data.size

        /**
         * Appends to the current rows instead of replacing them, then redraws every row.
         */
        fun setData(parcelableArray: Array<GroupChatUserProfile>) {
            data.addAll(parcelableArray)
            notifyDataSetChanged()
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.users_list_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Runs in onStart because the dialog window exists by then; it widens the dialog to full
        // width while its height follows the content.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Created before the request so the callback can fill it whenever the result arrives; it
        // is attached to the RecyclerView below.
        val adapter = Adapter()

        // Without the argument, or when the activity is null, no request is made and the list
        // stays empty.
        arguments?.getString("channelId")?.let { channelId ->
            (activity as IMessengerService?)?.getGroupChatProfiles(channelId, object : IGroupChatProfilesCallBack {
                override fun returnError(error: String?) {
                    // An error only hides the spinner; the list stays empty and no message is
                    // shown.
                    this@UsersListDialog.view?.findViewById<ProgressBar>(R.id.progress_bar_users_list)?.visibility = View.GONE
                }

                override fun returnResult(list: MutableList<GroupChatUserProfile>?) {
                    this@UsersListDialog.view?.findViewById<ProgressBar>(R.id.progress_bar_users_list)?.visibility = View.GONE
                    // A null list leaves the adapter empty, but the spinner is hidden either way.
                    list?.let {
                        adapter.setData(it.toTypedArray())
                    }

                }

                // Placeholder binder with no-op callbacks
                override fun asBinder(): IBinder {
                    return object : IServiceCallBack.Stub() {
                        override fun returnError(error: String?) {}

                        override fun returnResult(result: String?) {}
                    }
                }

            })
        }

        view.findViewById<RecyclerView>(R.id.users_recycler)?.let {
            it.adapter = adapter
            // The RecyclerView's own size does not depend on adapter content changes, which lets
            // it skip a full relayout on them.
            it.setHasFixedSize(true)
        }

        view.findViewById<Button>(R.id.close_button)?.let {
            // Dismissing ends the dialog's lifecycle, which also removes every row's profile
            // observer.
            it.setOnClickListener { dismiss() }
        }
    }
}
