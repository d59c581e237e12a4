package io.velvitor.fragment.messenger.channels

import android.content.DialogInterface

internal object ChannelsFragmentViewHolderUserOnItemClickClosure1x1x1x3x1x2 : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, i: Int) {
        di.cancel()
    }
}
