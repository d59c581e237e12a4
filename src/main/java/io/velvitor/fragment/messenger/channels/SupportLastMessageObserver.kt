/*
 * Sets the support row's last message text from the observed string, shows null as empty text, and
 * redraws the whole list.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer

internal class SupportLastMessageObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                                   private val channel: ChannelsFragment.ChannelDataWrapper) : Observer<String?> {

    override fun onChanged(message: String?) {
        channel.lastMessage = message ?: ""
        adapter.notifyDataSetChanged()
    }
}
