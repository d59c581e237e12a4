/*
 * Sets an outgoing message's tick from the other participant's read and received times.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.Observer
import android.view.View
import io.velvitor.R
import io.velvitor.messenger.entity.Channel

internal class MessageStateObserver(private val holder: ChatFragment.ViewHolderOut, private val data: ViewHolderMessage) : Observer<Channel?> {

    override fun onChanged(channel: Channel?) {
        // Only the first metadata entry counts; without one nothing changes.
        val part = channel?.otherPartMetadata?.entries?.firstOrNull()?.value

        if (part != null) {
            // Time 10 with read 8 and received 12 gives the received tick; with both below 10 the
            // icon hides.
            if (data.message.time <= part.read || data.message.time <= part.received) {
                if (data.message.time <= part.read) {
                    holder.messageState.setImageResource(R.drawable.ic_tick_readed)
                    holder.messageState.visibility = View.VISIBLE
                } else {
                    holder.messageState.setImageResource(R.drawable.ic_tick_received)
                    holder.messageState.visibility = View.VISIBLE
                }
            } else {
                holder.messageState.visibility = View.GONE
            }
        }
    }
}
