/*
 * A tap on the support tile posts OPEN_CHAT with the fixed uid "support". This is the same uid
 * that ChannelSortCallback puts at the top.
 */
package io.velvitor.fragment.messenger.channels

import android.view.View
import io.velvitor.messenger.shared.NotificationState

internal class SupportTileClickListener(private val holder: ChannelsFragment.ViewHolderSupport,
                                                              private val data: ChannelsFragment.ChannelDataWrapper) : View.OnClickListener {

    override fun onClick(v: View?) {
        NotificationState.putState(NotificationState.State.OPEN_CHAT, "support")
    }
}
