/*
 * Checks the Room databases behind the app's holders: the messenger tables, the crypto cover and
 * subscription tables, the server and product cache, and the app list. Every DAO call goes through
 * db() on one background thread and blocks for its result. await covers holder methods that finish
 * later by idling the main looper and polling. Tests assert on values read back, including key
 * lookups, filtering by chat or type, one-day expiry of cached servers, and refusal of a duplicate
 * package.
 */
package io.velvitor.persistence

import android.database.sqlite.SQLiteConstraintException
import android.os.Looper
import io.velvitor.persistence.room.CryptoCoverDatabaseHolder
import io.velvitor.persistence.room.DatabaseHolder
import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.persistence.room.entity.AddressBookRecord
import io.velvitor.persistence.room.entity.CachedProduct
import io.velvitor.persistence.room.entity.CachedServer
import io.velvitor.persistence.room.entity.ChannelSecretRecord
import io.velvitor.persistence.room.entity.CryptoCover
import io.velvitor.persistence.room.entity.GroupProfile
import io.velvitor.persistence.room.entity.PrivateKeyRecord
import io.velvitor.persistence.room.entity.StoredMessage
import io.velvitor.persistence.room.entity.SubscriptionInfo
import io.velvitor.persistence.room.entity.UserProfile
import io.velvitor.persistence.room.entity.VnnApplication
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DatabasesTest {
	private val context = RuntimeEnvironment.getApplication()
	/**
	 * A single thread, so all db() calls in a test run one after another in submission order.
	 */
	private val io = Executors.newSingleThreadExecutor()

	// Room refuses the main thread, as the app's background tasks do not
	private fun <T> db(block: () -> T): T = io.submit(Callable(block)).get()

	/**
	 * Each of 500 rounds idles the main looper and then checks, sleeping 10 ms between rounds.
	 * That is at least 5 s of real time before the AssertionError.
	 */
	private fun <T : Any> await(check: () -> T?): T {
		repeat(500) {
			shadowOf(Looper.getMainLooper()).idle()
			check()?.let { return it }
			Thread.sleep(10)
		}
		throw AssertionError("condition not reached")
	}

	@Test
	fun messengerDatabaseKeepsContactsKeysMessagesAndProfiles() {
		// initialize must come before getDatabase, which then returns the same instance as the
		// database property.
		DatabaseHolder.initialize(context)
		val database = DatabaseHolder.getDatabase()
		assertSame(database, DatabaseHolder.database)
		val contacts = database.addressBookRecordDao
		val watched = database.getAddressBookRecordRxDao().all.test()
		// Waits for the first emission, from the empty table, so the later emissions reflect the
		// inserts.
		watched.awaitCount(1)
		db {
			contacts.insert(AddressBookRecord("u1", "c1", "Ann", true, byteArrayOf(1, 2), 7, true))
			// Only uid and chatUid are given, and the other fields take their defaults.
			database.getAddressBookRecordDao().insert(AddressBookRecord("u2", chatUid = "c2"))
		}
		// Takes the latest emission and waits until it lists both rows, u1 before u2.
		assertEquals(listOf("u1", "u2"), await { watched.values().last().map { it.uid }.takeIf { it.size == 2 } })
		watched.dispose()
		val ann = db { contacts.read("u1") }!!
		assertEquals(listOf<Any?>("c1", "Ann", true, 7L, true), listOf(ann.chatUid, ann.nick, ann.secure, ann.lastChangeTime, ann.isChannel))
		assertArrayEquals(byteArrayOf(1, 2), ann.secret)
		// copy keeps uid, so the update rewrites the same row with the new nick.
		db { contacts.update(ann.copy(nick = "Anna")) }
		assertEquals("Anna", database.addressBookRecordRxDao.read("u1").blockingFirst().nick)
		assertEquals("u2", db { contacts.findByChatUid("c2") }!!.uid)
		assertEquals("u2", database.addressBookRecordRxDao.findByChatUid("c2").blockingFirst().uid)
		db { contacts.delete(ann) }
		assertNull(db { contacts.read("u1") })
		assertEquals(listOf("u2"), db { contacts.all.map { it.uid } })

		val keys = database.privateKeyRecordDao
		db { keys.insert(PrivateKeyRecord("u2", "42")); keys.insert(PrivateKeyRecord("u3")) }
		assertEquals("42", db { keys.read("u2") }!!.x)
		// A record holding only uid deletes the stored "42" row, since the match is on uid.
		db { keys.delete(PrivateKeyRecord("u2")) }
		assertEquals(listOf("u3"), db { keys.getAll().map { it.uid } })

		val messages = DatabaseHolder.database.messageDao
		db {
			// auth is set after construction, and the other two messages keep it null.
			messages.insert(StoredMessage("k1", "c1", "u1", 5, "hi").apply { auth = "sig" })
			messages.insert(StoredMessage("k2", "c1", "u2", 6, null))
			messages.insert(StoredMessage("k3", "c2", "u2", 7, "other chat"))
		}
		val chat = db { messages.getAll("c1") }
		// k3 belongs to chat c2, so only k1 and k2 come back for c1.
		assertEquals(listOf("hi" to "sig", null to null), chat.map { it.message to it.auth })
		db { messages.delete("k1") }
		assertEquals(listOf("k2"), db { messages.getAll("c1").map { it.fbKey } })

		val secrets = database.channelSecretRecordDao
		// Two rows with the same user and time are both kept, because their ids are generated.
		db { repeat(2) { secrets.insert(ChannelSecretRecord(userId = "u2", secret = byteArrayOf(it.toByte()), time = 9)) } }
		val stored = db { secrets.getAll("u2") }
		// Both generated ids are positive and differ.
		assertEquals(2, stored.map { it.id }.filter { it > 0 }.distinct().size)

		val users = database.userProfileDao
		// The update replaces the nick without adding a row, so one profile remains.
		db { users.insert(UserProfile("u2", "Bob", byteArrayOf(3))); users.update(UserProfile("u2", "Bobby", byteArrayOf(3), 8)) }
		assertEquals("Bobby", db { users.read("u2") }!!.nick)
		assertEquals(1, db { users.all.size })
		val groups = database.groupProfileDao
		db { groups.insert(GroupProfile("g1", "Team", ownerUid = "u2")) }
		assertEquals("u2", db { groups.read("g1") }!!.ownerUid)
		// single() fails unless exactly one group is stored.
		db { groups.delete(groups.getAll().single()) }
		assertNull(db { groups.read("g1") })
	}

	@Test
	fun cryptoCoverHolderReplacesDisablesAndClears() {
		val dao = CryptoCoverDatabaseHolder.getDatabase(context).cryptoCoverDao()
		val cover = CryptoCover("c1", true, 3, 5, "MFC", coverExpiredDate = 99)
		// set writes in the background, so the test polls until dao.get sees the row.
		CryptoCoverDatabaseHolder.set(cover, context)
		assertEquals(cover, await { db { dao.get("c1") } })
		var received: CryptoCover? = null
		// The listener may fire later, so received is awaited and not read at once.
		CryptoCoverDatabaseHolder.get(context, object : CryptoCoverDatabaseHolder.IDataListener {
			override fun onResult(data: CryptoCover?) { received = data }
		})
		assertEquals(cover, await { received })

		CryptoCoverDatabaseHolder.set(CryptoCover("c2", true, profit = 4), context)
		// Setting c2 replaces c1, and the wait holds until c2 is the only row.
		await { db { dao.getAll() }.singleOrNull()?.takeIf { it.id == "c2" } }
		CryptoCoverDatabaseHolder.disable(context)
		// disable clears enabled on the stored cover but keeps its other fields, such as profit 4.
		assertEquals(4L, await { db { dao.get("c2") }?.takeIf { !it.enabled } }.profit)
		db { dao.delete("c2") }
		assertTrue(db { dao.getAll() }.isEmpty())

		val subscriptions = CryptoCoverDatabaseHolder.getDatabase(context).subscriptionInfoDao()
		db {
			subscriptions.insert(SubscriptionInfo("month", "Month", 1, 2))
			subscriptions.insert(SubscriptionInfo("year", "Year"))
			// The update replaces the defaults of "year" with the dates 3 and 4.
			subscriptions.update(SubscriptionInfo("year", "Year", 3, 4))
		}
		assertEquals(4L, db { subscriptions.get("year") }!!.expiredDate)
		// deleteAll also empties the subscription table, again in the background, hence the await.
		CryptoCoverDatabaseHolder.deleteAll(context)
		await { db { subscriptions.getAll() }.isEmpty().takeIf { it } }
	}

	@Test
	fun cacheKeepsServersForADayAndProductsByType() {
		val cache = VnnSettingsDatabaseHolder.getCacheDatabase(context)
		val servers = cache.cachedServerDao()
		db {
			servers.insert(CachedServer("DEU", "127.0.0.1", 443))
			// This entry was stored 25 hours ago, past one day.
			servers.insert(CachedServer("FREE", "127.0.0.1", 444, System.currentTimeMillis() - TimeUnit.HOURS.toMillis(25)))
		}
		assertEquals(443, db { servers.read("DEU") }!!.port)
		// read skips the entry older than a day, while readTransient returns it anyway.
		assertNull(db { servers.read("FREE") })
		assertEquals(444, db { servers.readTransient("FREE") }!!.port)

		val products = cache.cachedProductDao()
		db {
			listOf(CachedProduct("m", "subs", 100), CachedProduct("y", "subs", 900), CachedProduct("c", "inapp", 5)).forEach { products.insert(it) }
			// update replaces the price of "c", from 5 to 6.
			products.update(CachedProduct("c", "inapp", 6))
		}
		assertEquals(listOf("m", "y"), db { products.getAll("subs").map { it.productId } })
		assertEquals(6L, db { products.read("c") }!!.price)
		// clear removes only the "subs" rows, leaving the "inapp" product.
		db { products.clear("subs") }
		assertEquals(listOf("c"), db { products.getAll().map { it.productId } })
		// The default price differs from the stored 6, yet the row is deleted by its productId.
		db { products.delete(CachedProduct("c", "inapp")) }
		assertNull(db { products.read("c") })
	}

	@Test
	fun vnnApplicationsAreStoredOncePerPackage() {
		val apps = VnnSettingsDatabaseHolder.getVnnApplicationsDatabase(context).vnnApplicationDao()
		val telegram = VnnApplication("org.telegram.messenger", "Telegram", null, true)
		db { apps.insert(telegram); apps.insert(VnnApplication("com.linkedin.android", "LinkedIn", "https://example.org", false)) }
		assertEquals(listOf("org.telegram.messenger"), db { apps.all.filter { it.active }.map { it.packageName } })
		// The duplicate package insert fails inside the executor and arrives as
		// ExecutionException, whose cause is tested.
		val error = try { db { apps.insert(telegram) }; null } catch (e: ExecutionException) { e.cause }
		assertTrue(error is SQLiteConstraintException)
		// The delete uses a blank name and still removes the second app by its package name.
		db { apps.update(VnnApplication("org.telegram.messenger", "Telegram", null, false)); apps.delete(VnnApplication("com.linkedin.android", "", null, false)) }
		assertEquals(listOf("Telegram" to false), db { apps.getAll().map { it.displayName to it.active } })
	}
}
