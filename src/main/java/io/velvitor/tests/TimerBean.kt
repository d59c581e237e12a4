/*
 * Holds two main-thread streams: timer forwards strings added to a private StringEmitter, and
 * subject is a BehaviorSubject whose items are logged with the current thread by chains attached
 * in init and start.
 */
package io.velvitor.tests

import android.util.Log
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

class TimerBean {
    private val stringEmitter = StringEmitter()
    private var changingLabel = "00000"

    /**
     * share keeps one upstream subscription for concurrent subscribers; each new upstream
     * subscription replaces the emitter's listener.
     */
    val timer: Observable<String> = Observable
        .create<String> {
            stringEmitter.listener = object : StringEmitter.Companion.Listener {
                override fun onAdd(string: String) {
                    it.onNext(string)
                }
            }
        }
        .share()
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(AndroidSchedulers.mainThread())

    var subject = BehaviorSubject.create<String>()

    init {
        subject
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnNext { Log.i("into accAppInit!!!",Thread.currentThread().name + " " + Thread.currentThread().id)}
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Log.i("!!!!","${Thread.currentThread().name} ${Thread.currentThread().id}")
        }
            .subscribe()
        // subscribeOn defers the real subscription to a main-thread task, so this value may be
        // sent first; BehaviorSubject keeps it and replays it then.
        subject.onNext("1111!!!!")
    }

    /**
     * Each call attaches one more logging chain, which gets the stored value, then emits to every
     * attached chain.
     */
    fun start() {
        subject
            .subscribeOn(AndroidSchedulers.mainThread())
            .doOnNext { Log.i("into accAppInit!!!",Thread.currentThread().name + " " + Thread.currentThread().id)}
            .observeOn(AndroidSchedulers.mainThread())
            .map {
                Log.i("!!!!","${Thread.currentThread().name} ${Thread.currentThread().id}")
            }
            .subscribe()
        subject.onNext("1111!!!!")
    }
}
