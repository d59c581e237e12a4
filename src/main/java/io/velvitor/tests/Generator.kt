/*
 * Feeds timed notifications through a shared PublishSubject, delivered on the Android main thread.
 * Each subscription to getObservable starts its own timer. A PublishSubject replays nothing, so
 * only observers attached at a tick receive that tick's item.
 */
package io.velvitor.tests

import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import kotlin.concurrent.timer

class Generator {
    var stringToGenerate = ""
    val subject = PublishSubject.create<Notification<String>>()

    fun getObservable(): Observable<Notification<String>> =
        subject
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe {
                println("metadataSubscribe")
                var counter = 0
                timer("timerThread", false, 3000, 2000) {
                    println("time tick")
                    stringToGenerate = "${System.currentTimeMillis()} - $counter"
                    // Ticks at 3, 5, 7, 9 and 11 s send errors (counter 0 to 4); the 13 s tick
                    // sends the value and cancels the timer.
                    if (counter < 5) {
                        println("!!!!!!!!!!!!!!!!!!!!!!!")
                        // The error is wrapped in a Notification and sent via onNext, so the
                        // subject is not terminated.
                        subject.onNext(Notification.createOnError(MyException("Ops")))
                    }
                    else {
                        subject.onNext(Notification.createOnNext(stringToGenerate))
                        cancel()
                    }
                    counter++
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
}
