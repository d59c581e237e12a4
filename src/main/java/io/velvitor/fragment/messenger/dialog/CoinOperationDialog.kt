/*
 * Small dialog offering two actions, sending an address or sending coins, and handing each choice
 * to the parent fragment. Buttons are wired only when the parent implements
 * IOperationRequestDialogListener; otherwise tapping them does nothing. Each handler dismisses the
 * dialog before calling the parent.
 */
package io.velvitor.fragment.messenger.dialog

import android.os.Bundle
import androidx.fragment.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import io.velvitor.R
import io.velvitor.fragment.dialog.BaseMFDialog
import io.velvitor.fragment.messenger.chat.GroupChatFragment

class CoinOperationDialog : BaseMFDialog() {

    interface IOperationRequestDialogListener {
        fun onSendAddressClick()
        fun onSendCoinClick()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.mfc_msg_peration_request_tile,container,false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val f:Fragment? = parentFragment
        if(f is IOperationRequestDialogListener) {
            val itsParent = f

            requireView().findViewById<Button>(R.id.btnAddress)?.setOnClickListener {
                // Dismissing first closes the dialog before the parent reacts to the choice.
                dismiss()
                itsParent.onSendAddressClick()
            }

            // A GroupChatFragment parent gets no coin option: the button is removed from the
            // layout and never receives a listener.
            if (f is GroupChatFragment) {
                // Hide the btnCoin.
                requireView().findViewById<Button>(R.id.btnCoin)?.visibility = View.GONE

            } else {
                requireView().findViewById<Button>(R.id.btnCoin)?.setOnClickListener {
                    dismiss()
                    itsParent.onSendCoinClick()
                }
            }
        }
    }

}
