package io.velvitor.messenger.shared

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

object NotificationState {

    /**
     * Only the two-argument putState sets this; the one-argument call leaves the last channel in
     * place.
     */
    var channelId: String? = null

    enum class State {
        OPEN_CHAT, OPEN_CHAT_FROM_NOTIFY, OPEN_VNN_DIALOG
    }

    // Events reach only the screens listening at the time (a chat opened once is not reopened on return)
    private val stateSubject: Subject<State> = PublishSubject.create<State>().toSerialized()

    /**
     * Each subscriber gets events on the main thread, while putState may be called from any thread
     * since the subject is serialized.
     */
    val subject: Observable<State>
        get() = stateSubject.observeOn(AndroidSchedulers.mainThread())

    fun putState(state: State) {
        stateSubject.onNext(state)
    }

    fun putState(state: State, channelId: String) {
        // The id is set before the event goes out, so a subscriber reading it on that event sees
        // the new channel.
        this.channelId = channelId
        stateSubject.onNext(state)
    }
}
