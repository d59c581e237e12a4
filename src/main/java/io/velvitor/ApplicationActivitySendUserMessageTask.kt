/*
 * Background half of sending a chat message. It reads the address-book record for userId from the
 * database inside the async block, then hands that record, which may be null, to
 * ApplicationActivitySendUserMessageAction through onComplete.
 */
package io.velvitor

import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.onComplete

internal class ApplicationActivitySendUserMessageTask(val outer: ApplicationActivity, val userId: String, val channel: String, val message: String) : (AnkoAsyncContext<ApplicationActivity>) -> Unit {

    override fun invoke(asyncContext: AnkoAsyncContext<ApplicationActivity>) {
        val record: AddressBookRecord? = DatabaseHolder.getDatabase().getAddressBookRecordDao().read(userId)
        asyncContext.onComplete(ApplicationActivitySendUserMessageAction(this, asyncContext, record))
    }
}
