/*
 * Keeps a contact's row in step with the user's profile. The profile is stored and its bitmap
 * becomes the avatar; a null profile clears both. Then the list redraws.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import io.velvitor.persistence.room.entity.UserProfile

internal class UserProfileObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                            private val channel: ChannelsFragment.ChannelDataWrapper) : Observer<UserProfile?> {

    override fun onChanged(profile: UserProfile?) {
        channel.userProfile = profile
        channel.avatar = profile?.bitmap
        adapter.notifyDataSetChanged()
    }
}
