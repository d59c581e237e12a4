/*
 * Cancels whichever dialog reported the click, so this one singleton can serve any dialog.
 */
package io.velvitor.fragment.info

import android.content.DialogInterface

internal object CancelDialogClickListener : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {
        dialogInterface!!.cancel()
    }

}
