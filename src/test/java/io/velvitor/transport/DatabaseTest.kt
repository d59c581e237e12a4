/*
 * Runs Firebase Realtime Database queries, transactions and child listeners against an app set up
 * from the app's resource strings. Each test instance writes under a random child of the root.
 * read() turns a single-value listener into a return value by idling the main looper. The tests
 * cover ordering, ranges and limits, a committed and an aborted transaction, and the child events
 * a subscription hears until it is disposed.
 */
package io.velvitor.transport

import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Query
import com.google.firebase.database.ServerValue
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import io.ashdavies.rx.rxfirebase.RxFirebaseDatabase
import io.velvitor.R
import io.velvitor.messenger.entity.Message
import io.velvitor.messenger.entity.UserMetadata
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

// The named app as FirebaseHelper makes it from the app's resources
internal fun firebaseApp(name: String): FirebaseApp {
	val context = RuntimeEnvironment.getApplication()
	// Reuses an app already initialized under this name, since initializing the same name twice
	// throws.
	return FirebaseApp.getApps(context).firstOrNull { it.name == name } ?: FirebaseApp.initializeApp(context,
		FirebaseOptions.Builder().setApplicationId(context.getString(R.string.application_id))
			.setApiKey(context.getString(R.string.api_key)).setDatabaseUrl(context.getString(R.string.database)).build(), name)
}

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {

	private val looper = shadowOf(Looper.getMainLooper())
	/**
	 * A random child per test instance keeps tests from reading each other's data.
	 */
	private val root = FirebaseDatabase.getInstance(firebaseApp("account")).reference.child(UUID.randomUUID().toString())

	private fun read(query: Query): DataSnapshot {
		var result: DataSnapshot? = null
		query.addListenerForSingleValueEvent(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				result = snapshot
			}

			override fun onCancelled(error: DatabaseError) {}
		})
		// The listener runs only while the looper idles, and !! fails if no snapshot came.
		looper.idle()
		return result!!
	}

	@Test
	fun queriesOrderFilterAndLimitTheChildren() {
		val messages = root.child("chats").child("c1").child("messages")
		// Messages are pushed out of time order, 30 then 10 then 20, so the ordering below comes
		// from the query.
		for (time in listOf(30L, 10L, 20L)) messages.push().setValue(mapOf("user" to "u", "time" to time, "message" to "m$time"))
		val times = { query: Query -> read(query).children.map { it.getValue(Message::class.java)!!.time } }
		assertEquals(listOf(30L), times(messages.orderByChild("time").limitToLast(1)))
		assertEquals(listOf(20L, 30L), times(messages.orderByChild("time").startAt(15.0)))
		// Sorted by time, ascending. limitToLast(1) keeps 30 and startAt(15.0) drops 10.
		assertEquals(listOf(10L, 20L, 30L), times(messages.orderByChild("time")))

		val users = root.child("users")
		for ((id, nick) in listOf("M2" to "bob", "M1a" to "ann", "M1" to "amy")) users.child(id).child("nick").setValue(nick)
		assertEquals(listOf("M1"), read(users.orderByKey().startAt("M1").endAt("M1\uf8ff").limitToFirst(1)).children.map { it.key })
		assertEquals(listOf("M1a"), read(users.orderByChild("nick").equalTo("ann")).children.map { it.key })
		assertEquals(false, read(users.orderByChild("nick").equalTo("eve")).exists())
	}

	@Test
	fun aTransactionWritesItsChangesInOneGoOrNothingWhenAborted() {
		val user = root.child("users").child("M1")
		user.child("nick").setValue("old")
		val committed = mutableListOf<Boolean>()
		val nickTransaction = { nick: String, commit: Boolean ->
			user.runTransaction(object : Transaction.Handler {
				override fun doTransaction(mutableData: MutableData): Transaction.Result {
					mutableData.child("nick").value = nick
					// The TIMESTAMP placeholder becomes server time on commit, so lastChangeTime
					// ends up positive.
					mutableData.child("lastChangeTime").value = ServerValue.TIMESTAMP
					// abort() leaves the stored data as it was, so "other" is never written.
					return if (commit) Transaction.success(mutableData) else Transaction.abort()
				}

				override fun onComplete(error: DatabaseError?, done: Boolean, snapshot: DataSnapshot?) {
					committed.add(done)
				}
			})
			looper.idle()
		}
		nickTransaction("new", true)
		nickTransaction("other", false)
		val metadata = read(user).getValue(UserMetadata::class.java)!!
		assertEquals(listOf(true, false), committed)
		assertEquals("new", metadata.nick)
		assertTrue(metadata.lastChangeTime > 0)
	}

	@Test
	fun childListenersHearAddedChangedAndRemovedChildren() {
		val messages = root.child("messages")
		val first = messages.push()
		first.setValue(mapOf("time" to 1L, "message" to "a"))
		val events = mutableListOf<String>()
		val subscription = RxFirebaseDatabase.getInstance(messages.orderByChild("time")).onChildEvent()
			.subscribe { events.add("${it.type()} ${it.snapshot().child("message").value}") }
		// The child pushed before subscribing is delivered as CHILD_ADDED when listening starts.
		looper.idle()
		val second = messages.push()
		second.setValue(mapOf("time" to 2L, "message" to "b"))
		first.child("message").setValue("a2")
		second.removeValue()
		looper.idle()
		subscription.dispose()
		// Pushed after dispose, so "c" must not appear in events.
		messages.push().setValue(mapOf("time" to 3L, "message" to "c"))
		looper.idle()
		assertEquals(listOf("CHILD_ADDED a", "CHILD_ADDED b", "CHILD_CHANGED a2", "CHILD_REMOVED b"), events)
	}
}
