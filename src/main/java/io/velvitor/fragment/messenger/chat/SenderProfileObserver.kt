/*
 * Fills an incoming message's sender name and avatar from the profile; null profiles and absent
 * views are skipped.
 */
package io.velvitor.fragment.messenger.chat

import androidx.lifecycle.Observer
import io.velvitor.persistence.room.entity.UserProfile

internal class SenderProfileObserver(private val holder: ChatFragment.ViewHolderIn, data: ViewHolderMessage) : Observer<UserProfile?> {

    override fun onChanged(profile: UserProfile?) {
        if (profile != null) {
            holder.userName?.text = profile.nick
            holder.avatar?.attrs?.text = profile.nick
            holder.avatar?.background = profile.bitmap
        }
    }
}
