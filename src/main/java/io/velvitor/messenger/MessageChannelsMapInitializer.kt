/*
 * Each call returns a new empty mutable map from string keys to Flowable streams of child events.
 */
package io.velvitor.messenger

import io.ashdavies.rx.rxfirebase.ChildEvent
import io.reactivex.Flowable

internal object MessageChannelsMapInitializer : () -> MutableMap<String, Flowable<ChildEvent>> {
  override fun invoke(): MutableMap<String, Flowable<ChildEvent>> = mutableMapOf()
}
