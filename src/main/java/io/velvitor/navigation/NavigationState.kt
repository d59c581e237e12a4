/*
 * Holds app-wide navigation state: each putState emits a State into a BehaviorSubject, which
 * replays the latest one to new subscribers on the main thread.
 */
package io.velvitor.navigation

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.subjects.BehaviorSubject

object NavigationState {

	var uri: String? = null

	enum class State {
		WALLET, PAYMENT, HOME, INFO, MESSENGER, DISAGREE, SHOW_INFO,
		UPDATE, MAKE_PAYMENT, CRYPTO_COVER
	}

	private val stateSubject: BehaviorSubject<State> = BehaviorSubject.create<State>()

	fun putState(state: State) {
		stateSubject.onNext(state)
	}

	/**
	 * The one-argument overload leaves uri at its previous value.
	 */
	fun putState(state: State, uri: String) {
		this.uri = uri
		stateSubject.onNext(state)
	}

	fun getSubject(): Observable<State> {
		return stateSubject.observeOn(AndroidSchedulers.mainThread())
	}

}
