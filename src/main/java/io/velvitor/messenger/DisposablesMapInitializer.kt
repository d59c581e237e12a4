/*
 * Supplies a new, empty insertion-ordered map of disposables.
 */
package io.velvitor.messenger

import io.reactivex.disposables.Disposable

object DisposablesMapInitializer : () -> MutableMap<Any, Disposable> {
    override fun invoke(): MutableMap<Any, Disposable> = LinkedHashMap()
}
