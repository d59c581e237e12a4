/*
 * Once an AlertDialog is on screen, this listener recolors its positive and negative buttons with
 * R.color.BLACK.
 */
package io.velvitor.fragment.info

import android.content.Context
import android.content.DialogInterface
import androidx.core.content.ContextCompat
import androidx.appcompat.app.AlertDialog

import io.velvitor.R

internal class BlackButtonsShowListener(val dialog: AlertDialog, val context: Context) : DialogInterface.OnShowListener {

    override fun onShow(dialogInterface: DialogInterface?) {
        // The dialog's buttons exist only after it is shown, which is why the recoloring runs in
        // onShow and not at construction.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.BLACK))
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.BLACK))
    }

}
