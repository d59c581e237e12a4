/*
 * Keeps a group channel's row in step with its stored group profile. The profile is stored and its
 * bitmap becomes the avatar; a null profile clears both. Then the whole list redraws.
 */
package io.velvitor.fragment.messenger.channels

import androidx.lifecycle.Observer
import io.velvitor.persistence.room.entity.GroupProfile

internal class GroupProfileObserver(private val adapter: ChannelsFragment.UserAdapter,
                                                            private val channel: ChannelsFragment.ChannelDataWrapper) : Observer<GroupProfile?> {

    override fun onChanged(profile: GroupProfile?) {
        channel.groupProfile = profile
        channel.avatar = profile?.bitmap
        adapter.notifyDataSetChanged()
    }
}
