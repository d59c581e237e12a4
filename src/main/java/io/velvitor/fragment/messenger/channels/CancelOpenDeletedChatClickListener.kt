/*
 * A dialog button handler that only cancels the dialog, so the deleted chat stays closed.
 */
package io.velvitor.fragment.messenger.channels

import android.content.DialogInterface

internal object CancelOpenDeletedChatClickListener : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
