/*
 * Formats the support chat's last message time for its row with ChannelsFragment.dateFormat. A
 * null, zero or negative time gives an empty date, and the list then redraws.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import java.util.Date

internal class SupportLastMessageTimeObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                                  private val channel: ChannelsFragment.ChannelDataWrapper) : Observer<Long?> {

    override fun onChanged(time: Long?) {
        channel.lastMessageDate = if (time != null && time > 0) ChannelsFragment.dateFormat.format(Date(time)) else ""
        adapter.notifyDataSetChanged()
    }
}
