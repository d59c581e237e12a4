// Stand-in for rx-firebase's ChildEvent (io.ashdavies.rx.rxfirebase, not served here): one child event of a query.
package io.ashdavies.rx.rxfirebase

import com.google.firebase.database.DataSnapshot

class ChildEvent internal constructor(private val snapshot: DataSnapshot, private val type: Type) {

	fun snapshot() = snapshot

	fun type() = type

	enum class Type {
		CHILD_ADDED,
		CHILD_CHANGED,
		CHILD_REMOVED
	}
}
