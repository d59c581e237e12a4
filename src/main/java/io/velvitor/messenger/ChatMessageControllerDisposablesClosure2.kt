package io.velvitor.messenger

import io.reactivex.disposables.Disposable

object ChatMessageControllerDisposablesClosure2 : () -> MutableMap<Any, Disposable> {
    override fun invoke(): MutableMap<Any, Disposable> = LinkedHashMap()
}
