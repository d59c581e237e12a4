/*
 * Shows an outgoing message's state icon when its time is at or before the given time, otherwise
 * hides it.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.Observer
import android.view.View

internal class SupportMessageStateObserver(private val holder: ChatFragment.ViewHolderOut, private val data: ViewHolderMessage) : Observer<Long?> {

    override fun onChanged(lastMessageTime: Long?) {
        if (lastMessageTime != null) {
            holder.messageState.visibility = if (data.message.time <= lastMessageTime) View.VISIBLE else View.GONE
        }
    }
}
