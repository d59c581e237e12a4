/*
 * Dismisses the dialog captured at construction, whatever dialog or button reported the click.
 */
package io.velvitor.fragment.info

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class DismissDialogClickListener(val dialog: AlertDialog) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialog.dismiss()
    }

}
