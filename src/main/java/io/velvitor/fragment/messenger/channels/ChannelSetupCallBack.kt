/*
 * Receives the service's answer to a group chat profile request, and a result starts the
 * background insert of the carried record.
 */
package io.velvitor.fragment.messenger.channels

import android.os.IBinder
import io.velvitor.messenger.IServiceCallBack
import io.velvitor.persistence.room.entity.AddressBookRecord
import org.jetbrains.anko.doAsync

internal class ChannelSetupCallBack(val chatUid: String,
                                    val task: SaveChannelTask,
                                    val record: AddressBookRecord) : IServiceCallBack {

    override fun returnResult(result: String?) {
        val insertTask = AsyncInsertTask(this)
        // Inside the block, this is the Anko async context wrapping this callback.
        doAsync { insertTask(this) }
    }

    override fun returnError(error: String?) {

    }

    override fun asBinder(): IBinder {
        return EmptyServiceCallBack()
    }

}
