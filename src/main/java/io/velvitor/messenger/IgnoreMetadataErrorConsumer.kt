/*
 * Error handler that drops every metadata stream error without any action.
 */
package io.velvitor.messenger

import io.reactivex.functions.Consumer

object IgnoreMetadataErrorConsumer : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //  Ignore
    }
}
