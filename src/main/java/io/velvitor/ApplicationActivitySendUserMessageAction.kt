/*
 * Anko's onComplete calls this on the main thread after the address-book lookup. When both the
 * record and its secret are present, it encrypts the message with AES under a key derived from
 * that secret and sends it on the channel. It uses outer.outer and ignores the activity argument.
 */
package io.velvitor

import android.util.Base64
import android.widget.Toast
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.security.crypto.AES
import org.jetbrains.anko.AnkoAsyncContext

internal class ApplicationActivitySendUserMessageAction(private val outer: ApplicationActivitySendUserMessageTask, private val asyncContext: AnkoAsyncContext<ApplicationActivity>, private val record: AddressBookRecord?) : (ApplicationActivity?) -> Unit {
    override fun invoke(activity: ApplicationActivity?) {
        record?.let {
            it.secret?.let { secret ->
                val service = outer.outer.userMessageService
                if (service != null) {
                    // NO_WRAP keeps the Base64 ciphertext free of line breaks.
                    service.sendChatMessage(outer.channel, Base64.encodeToString(AES.encrypt(outer.message.toByteArray(), AES.getSharedKey(secret)), Base64.NO_WRAP))
                } else {
                    // With no message service, the message is dropped and only a short toast is
                    // shown.
                    asyncContext.apply { Toast.makeText(outer.outer, outer.outer.getString(R.string.service_disabled), Toast.LENGTH_SHORT).show() }
                }
            }
        }
    }
}
