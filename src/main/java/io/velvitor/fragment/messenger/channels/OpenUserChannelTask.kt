/*
 * Background task that loads a record by uid and posts navigation to its chat on the UI thread,
 * but only when the record exists and has a secret.
 */
package io.velvitor.fragment.messenger.channels

import androidx.fragment.app.FragmentActivity
import io.velvitor.persistence.room.DatabaseHolder
import org.jetbrains.anko.AnkoAsyncContext

internal class OpenUserChannelTask(private val activity: FragmentActivity,
                                                               val fragment: ChannelsFragment,
                                                               val addressBookRecordUid: String)
    : (AnkoAsyncContext<ChannelsFragment>) -> Unit {

    override fun invoke(receiver: AnkoAsyncContext<ChannelsFragment>) {
        val record = DatabaseHolder.getDatabase().getAddressBookRecordDao().read(addressBookRecordUid)
        if (record != null) {
            val secret = record.secret
            if (secret != null) {
                // Navigation touches the fragment, so it is posted to the UI thread instead of
                // running here on the worker thread.
                activity.runOnUiThread(NavigateRunnable(secret, record, this))
            }
        }
    }
}
