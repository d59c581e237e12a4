/*
 * A dialog for entering a contact. In add mode both fields are editable. With a recordInfo
 * argument, the id is filled in and locked, the name prefilled and the button relabelled Save. A
 * valid save hands a new RecordInfo to the parent fragment, if that fragment implements
 * NoticeDialogListener, and closes the dialog.
 */
package io.velvitor.fragment.messenger.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment

import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.fragment.messenger.entity.RecordInfo

// Adds a contact by its user id, or renames the one given as the "recordInfo" argument
class ContactDialog : BaseMFDialog() {

    /**
     * Set from the parent fragment in onAttach. It stays null when the parent does not implement
     * the interface, and then saving only dismisses the dialog.
     */
    private var mListener: NoticeDialogListener? = null

    interface NoticeDialogListener {
        fun onContactDialogPositiveClick(dialog: DialogFragment, recordInfo: RecordInfo)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_msg_new_contact_tile, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = parentFragment as? NoticeDialogListener
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val idView = view.findViewById<EditText>(R.id.contact_id)
        val nameView = view.findViewById<EditText>(R.id.contact_name)
        arguments?.getParcelable<RecordInfo>("recordInfo")?.let {
            idView.setText(it.uid)
            idView.isEnabled = false
            nameView.setText(it.name)
            view.findViewById<Button>(R.id.btn_save).setText(R.string.save)
        }

        view.findViewById<Button>(R.id.btn_save).setOnClickListener {
            // Both fields are trimmed, so input made only of spaces counts as empty.
            val uid = idView.text.toString().trim()
            val name = nameView.text.toString().trim()
            // The name is checked before the id, so if both are empty only the nick toast shows.
            when {
                name.isEmpty() -> Toast.makeText(activity, R.string.nick_not_provide, Toast.LENGTH_LONG).show()
                uid.isEmpty() -> Toast.makeText(activity, R.string.contact_id_not_provided, Toast.LENGTH_LONG).show()
                else -> {
                    // The new record carries no avatar and leaves channel at its default of false.
                    mListener?.onContactDialogPositiveClick(this, RecordInfo(uid, name, null))
                    dismiss()
                }
            }
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }
}
