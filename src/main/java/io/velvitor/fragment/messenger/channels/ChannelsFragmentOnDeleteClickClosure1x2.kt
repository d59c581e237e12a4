package io.velvitor.fragment.messenger.channels

import android.content.DialogInterface

internal object ChannelsFragmentOnDeleteClickClosure1x2 : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
