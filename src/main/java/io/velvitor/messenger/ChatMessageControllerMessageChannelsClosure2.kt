package io.velvitor.messenger

import io.ashdavies.rx.rxfirebase.ChildEvent
import io.reactivex.Flowable

internal object ChatMessageControllerMessageChannelsClosure2 : () -> MutableMap<String, Flowable<ChildEvent>> {
  override fun invoke(): MutableMap<String, Flowable<ChildEvent>> = mutableMapOf()
}
