/*
 * Loads the address book off the main thread, keeps only the non-channel records and lists them by
 * nick or uid. A tap passes the chosen contact to the parent fragment through ContactDialog's
 * NoticeDialogListener and closes the dialog.
 */
package io.velvitor.fragment.messenger.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView

import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

// Picks a contact of the address book to invite into the group chat that shows the dialog
class InviteContactDialog : BaseMFDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.mfc_msg_invite_contact_tile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val list = view.findViewById<ListView>(R.id.contacts_list)
        doAsync {
            // The same filtered list is later indexed by row position, so rows and records line
            // up.
            val contacts = DatabaseHolder.getDatabase().addressBookRecordDao.all.filter { !it.isChannel }
            onComplete {
                // A missing nick shows the uid instead. The adapter is set on the main thread
                // after the load, so the list is empty until then.
                list.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_1, contacts.map { it.nick ?: it.uid })
                list.setOnItemClickListener { _, _, position, _ ->
                    val contact = contacts[position]
                    (parentFragment as? ContactDialog.NoticeDialogListener)
                        ?.onContactDialogPositiveClick(this@InviteContactDialog, RecordInfo(contact.uid, contact.nick ?: "", null))
                    dismiss()
                }
            }
        }
        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener { dismiss() }
    }
}
