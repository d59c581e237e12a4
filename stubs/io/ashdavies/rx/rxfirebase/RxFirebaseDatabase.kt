// Stand-in for rx-firebase's RxFirebaseDatabase (io.ashdavies.rx.rxfirebase, not served here): a database query or
// reference as RxJava 2 streams. Only the members this app calls.
package io.ashdavies.rx.rxfirebase

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import io.reactivex.BackpressureStrategy
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Single

class RxFirebaseDatabase private constructor(private val query: Query) {

	fun child(path: String) = RxFirebaseDatabase(query.ref.child(path))

	fun onChildEvent(): Flowable<ChildEvent> = Flowable.create({ emitter ->
		val listener = object : ChildEventListener {
			override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) =
				emitter.onNext(ChildEvent(snapshot, ChildEvent.Type.CHILD_ADDED))

			override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) =
				emitter.onNext(ChildEvent(snapshot, ChildEvent.Type.CHILD_CHANGED))

			override fun onChildRemoved(snapshot: DataSnapshot) =
				emitter.onNext(ChildEvent(snapshot, ChildEvent.Type.CHILD_REMOVED))

			override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}

			override fun onCancelled(error: DatabaseError) = emitter.onError(IllegalStateException(error.message))
		}
		query.addChildEventListener(listener)
		emitter.setCancellable { query.removeEventListener(listener) }
	}, BackpressureStrategy.BUFFER)

	fun onChildEvent(type: ChildEvent.Type): Flowable<ChildEvent> = onChildEvent().filter { it.type() == type }

	fun onValueEvent(): Flowable<DataSnapshot> = Flowable.create({ emitter ->
		val listener = valueListener(emitter::onNext, emitter::onError)
		query.addValueEventListener(listener)
		emitter.setCancellable { query.removeEventListener(listener) }
	}, BackpressureStrategy.LATEST)

	fun onSingleValueEvent(): Single<DataSnapshot> = Single.create { emitter ->
		query.addListenerForSingleValueEvent(valueListener(emitter::onSuccess, emitter::onError))
	}

	fun setValue(value: Any?): Completable = Completable.create { emitter ->
		query.ref.setValue(value).addOnSuccessListener { emitter.onComplete() }.addOnFailureListener(emitter::onError)
	}

	private fun valueListener(onData: (DataSnapshot) -> Unit, onError: (Throwable) -> Unit) = object : ValueEventListener {
		override fun onDataChange(snapshot: DataSnapshot) = onData(snapshot)

		override fun onCancelled(error: DatabaseError) = onError(IllegalStateException(error.message))
	}

	companion object {
		fun getInstance(query: Query) = RxFirebaseDatabase(query)
	}
}
