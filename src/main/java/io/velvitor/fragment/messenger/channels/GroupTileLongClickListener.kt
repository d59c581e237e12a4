/*
 * Handles long presses on group tiles. The showBottomSheet function defined here is also used for
 * user tiles, and opens the edit and delete bottom sheet for a tile's record.
 */
package io.velvitor.fragment.messenger.channels

import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentManager
import io.velvitor.fragment.messenger.dialog.BottomSheetDialog
import io.velvitor.fragment.messenger.entity.RecordInfo
import io.velvitor.persistence.room.entity.AddressBookRecord

internal class GroupTileLongClickListener(private val holder: ChannelsFragment.ViewHolderGroup,
                                                                      private val data: ChannelsFragment.ChannelDataWrapper) : View.OnLongClickListener {

    override fun onLongClick(v: View): Boolean {
        showBottomSheet(v, data.addressBookRecord)
        return true
    }
}

// Edit and delete of a tile's record, in the bottom sheet of the channel list the tile belongs to
internal fun showBottomSheet(tile: View, record: AddressBookRecord) {
    // A missing nick becomes an empty name and no avatar is passed. The channel flag is copied
    // onto the RecordInfo before it is put into the sheet's arguments.
    val recordInfo = RecordInfo(record.uid, record.nick ?: "", null)
    recordInfo.channel = record.isChannel
    val dialog = BottomSheetDialog()
    dialog.arguments = Bundle().apply { putParcelable("recordInfo", recordInfo) }
    // findFragment walks up from the tile's view to the fragment that holds it. It throws if the
    // view is not inside a fragment.
    dialog.show(FragmentManager.findFragment<ChannelsFragment>(tile).childFragmentManager, "BottomSheetDialog")
}
