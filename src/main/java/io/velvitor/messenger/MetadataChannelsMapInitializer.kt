/*
 * Each call returns a new empty mutable map that pairs each string key with a DataSnapshot
 * Flowable and a Disposable.
 */
package io.velvitor.messenger

import com.google.firebase.database.DataSnapshot
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable

internal object MetadataChannelsMapInitializer : () -> MutableMap<String, Pair<Flowable<DataSnapshot>, Disposable>> {
  override fun invoke(): MutableMap<String, Pair<Flowable<DataSnapshot>, Disposable>> = mutableMapOf()
}
