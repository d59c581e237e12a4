/*
 * Writes the callback's address book record to the database on a background thread, then hands the
 * finished insert to an OnCompleteCallback through Anko's completion hook.
 */
package io.velvitor.fragment.messenger.channels

import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class AsyncInsertTask(val callBack: ChannelSetupCallBack) {

    operator fun invoke(receiver: AnkoAsyncContext<ChannelSetupCallBack>) {
        DatabaseHolder.getDatabase().getAddressBookRecordDao().insert(callBack.record)
        receiver.onComplete {
            OnCompleteCallback(this@AsyncInsertTask).invoke()
        }
    }
}
