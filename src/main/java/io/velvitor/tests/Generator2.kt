/*
 * Exposes a BehaviorSubject of string notifications as an Observable on the Android main thread;
 * new observers first get the latest stored item.
 */
package io.velvitor.tests

import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

class Generator2 {
    private var counter: Int = 0
    private var stringToGenerate = ""
    private val subject = BehaviorSubject.create<Notification<String>>()

    fun getSubject(): Observable<Notification<String>> = subject.observeOn(AndroidSchedulers.mainThread())
}
