package io.velvitor.messenger

import io.reactivex.functions.Consumer

object ChatMessageControllerAddMetadataChannelDisposableClosure3 : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        //  Ignore
    }
}
