/*
 * An RxJava error consumer that takes any Throwable and discards it.
 */
package io.velvitor.messenger

import io.reactivex.functions.Consumer

object IgnoreErrorConsumer : Consumer<Throwable> {

    @Throws(Exception::class)
    override fun accept(throwable: Throwable) {
    }
}
