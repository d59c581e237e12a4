/*
 * A tap on a group channel's tile posts an OPEN_CHAT state with the channel's uid to
 * NotificationState. This is the same state the support tile posts.
 */
package io.velvitor.fragment.messenger.channels

import android.view.View
import io.velvitor.messenger.shared.NotificationState

internal class GroupTileClickListener(private val holder: ChannelsFragment.ViewHolderGroup,
                                                                      private val data: ChannelsFragment.ChannelDataWrapper) : View.OnClickListener {

    override fun onClick(v: View?) {
        NotificationState.putState(NotificationState.State.OPEN_CHAT, data.addressBookRecord.uid)
    }
}
