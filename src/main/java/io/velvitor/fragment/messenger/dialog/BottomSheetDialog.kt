/*
 * Bottom sheet offering edit and delete actions for a RecordInfo passed in the arguments under
 * "recordInfo". onAttach requires the parent fragment to implement BottomSheetListener and throws
 * otherwise, so mListener is set before any click can fire. For channel records, the edit action
 * is hidden unless the current account uid equals the group profile's owner uid. Each action calls
 * the listener with the record, then dismisses the sheet. A global layout listener forces the
 * sheet fully expanded with no peek height.
 */
package io.velvitor.fragment.messenger.dialog

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.TextView
import io.velvitor.R
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.messenger.ChatMessageController
import io.velvitor.persistence.room.entity.GroupProfile
import io.velvitor.transport.FirebaseHelper

class BottomSheetDialog : BottomSheetDialogFragment() {
    lateinit var mListener: BottomSheetListener

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this fragment instance across configuration changes.
        retainInstance = true
        setStyle(STYLE_NORMAL, R.style.VnnModeDialogStyle)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.mfc_bottom_sheet_dialog,container,false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no arguments or no stored record, neither action gets a click listener.
        arguments?.run {
            getParcelable<RecordInfo>("recordInfo")?.run {
                val accountUid = FirebaseHelper.accUidObservable.value
                // Only the channel owner may edit a channel record
                run edit@{
                    when {
                        channel -> {
                            // Reads the profile's current value once; a null profile gives a null
                            // owner, which hides edit unless the account uid is also null.
                            val groupProfile: GroupProfile? = ChatMessageController.getGroupProfile(uid).value
                            if (groupProfile?.ownerUid != accountUid) {
                                val editTextView: TextView? = this@BottomSheetDialog.view!!.findViewById<TextView>(R.id.textview_edit_dialog)
                                editTextView?.visibility = View.GONE
                                // Leaves only the edit block, so the delete action below is still
                                // wired for non-owners.
                                return@edit
                            }
                        }
                    }
                    // Reached for non-channel records and for channel records owned by the current
                    // account.
                    val editTextView: TextView? = this@BottomSheetDialog.view!!.findViewById<TextView>(R.id.textview_edit_dialog)
                    editTextView?.setOnClickListener {
                        // this is the RecordInfo receiver of the enclosing run block, not the
                        // fragment.
                        mListener.onEditClick(this)
                        dismiss()
                    }
                }
                val textTrash: TextView? = this@BottomSheetDialog.view!!.findViewById<TextView>(R.id.textview_trash)
                textTrash?.setOnClickListener {
                    mListener.onDeleteClick(this)
                    dismiss()
                }
            }
        }
        // The listener stays registered, so every layout pass sets the expanded state again.
        view.viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    @SuppressLint("RestrictedApi")
                    override fun onGlobalLayout() {
                        val dialog = dialog as com.google.android.material.bottomsheet.BottomSheetDialog
                        // Looks up the Material container that holds the sheet content, which
                        // BottomSheetBehavior needs.
                        val sheet = (dialog.findViewById<View>(R.id.design_bottom_sheet) as FrameLayout?)!!
                        val behavior = BottomSheetBehavior.from(sheet)
                        behavior.state = BottomSheetBehavior.STATE_EXPANDED
                        // A zero peek height leaves no partly collapsed resting state.
                        behavior.peekHeight = 0
                    }
                })
    }

        override fun onAttach(context: Context) {
        super.onAttach(context)

        // The parent fragment must receive the edit and delete events
        if (parentFragment is BottomSheetListener) {
            mListener = parentFragment as BottomSheetListener
        } else {
            // Refuses to attach to a parent fragment that cannot receive the edit and delete
            // events.
            throw ClassCastException("Caller fragment must implement BottomSheetListener")
        }
    }

    interface BottomSheetListener {
        fun onEditClick(recordInfo: RecordInfo)
        fun onDeleteClick(recordInfo: RecordInfo)
    }
}
