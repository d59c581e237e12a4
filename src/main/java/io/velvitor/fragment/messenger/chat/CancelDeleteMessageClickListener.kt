/*
 * Stateless dialog button listener that cancels its dialog, whichever button was pressed.
 */
package io.velvitor.fragment.messenger.chat

import android.content.DialogInterface

internal object CancelDeleteMessageClickListener : DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }

}
