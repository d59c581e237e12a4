/*
 * Shows an amount field with Send and Cancel buttons. Send dismisses the dialog, then passes the
 * raw entered text to the parent fragment through IAmountDialogListener. Cancel only dismisses.
 * The listener is assigned in onAttach, only when the parent fragment implements the interface.
 */
package io.velvitor.fragment.messenger.dialog

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog

class AmountDialog : BaseMFDialog() {
    private lateinit var mListener: IAmountDialogListener

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        this.view!!.findViewById<Button>(R.id.btnSend).setOnClickListener {
            validate()
        }
        this.view!!.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this dialog
        return inflater.inflate(R.layout.mfc_msg_amount_tile, container, false)
    }

    private fun validate() {
        val etAmount = view!!.findViewById<EditText>(R.id.msg_amount)
        // The text is passed on as typed, with no parsing, so it may be empty.
        val amt = etAmount.text.toString()
        // The dialog is dismissed before the callback runs.
        dismiss()
        mListener.onAmountDialogPositiveClick(amt)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (parentFragment is IAmountDialogListener) {
            // The parent fragment receives the entered amount
            mListener = parentFragment as IAmountDialogListener
        }
    }

    interface IAmountDialogListener {
        fun onAmountDialogPositiveClick(amountText: String)
    }
}
