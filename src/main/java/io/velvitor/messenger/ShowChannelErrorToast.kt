/*
 * Handles a stream error by showing a long toast that joins the localized Messages string with the
 * throwable's message. The text reads "null" when the throwable has no message.
 */
package io.velvitor.messenger

import android.content.Context
import android.widget.Toast
import io.reactivex.functions.Consumer

internal class ShowChannelErrorToast(private val owner: Any,
                                     private val context: Context,
                                     private val channel: String) : Consumer<Throwable> {
  override fun accept(throwable: Throwable) {
    Toast.makeText(context,
        "${context.getString(R.string.Messages)}: ${throwable.message}",
        Toast.LENGTH_LONG)
        .show()
  }
}
