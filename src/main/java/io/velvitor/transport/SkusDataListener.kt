/*
 * Handles the products snapshot that SkusVersionListener requests when the remote version is
 * newer. Each child key other than "version" names a product type, and its "google" child is read
 * as a product list. On a background thread, each list replaces that type's cached rows. Only the
 * owner's own type is then read back and passed to the owner's callback.
 */
package io.velvitor.transport

import android.preference.PreferenceManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.persistence.room.entity.CachedProduct
import io.velvitor.transport.entity.Product
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class SkusDataListener(private val owner: SkusVersionListener, private val version: Int) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        owner.callback.onError(databaseError.message)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        val typeIndicator = object : GenericTypeIndicator<ArrayList<Product>>() {}
        // A key is compared with the lowercased enum name, so type BASIC matches the child
        // "basic".
        for ((type, value) in dataSnapshot.children.asSequence()
                .filter { it.key != null }
                .filter { it.key!!.compareTo("version") != 0 }
                .map { it.key!! to it.child("google").getValue(typeIndicator) }) {
            // A type with no list keeps its cached rows; if it is the requested type, an empty
            // list is delivered at once.
            if (value == null) {
                if (owner.type.name.toLowerCase() == type)
                    owner.callback.onDataReceived(ArrayList<Product>())
                continue
            }
            doAsync {
                val database = VnnSettingsDatabaseHolder.getCacheDatabase(owner.service)
                val dao = database.cachedProductDao()
                // Clearing and inserting in one transaction means a reader never sees a type half
                // replaced. Entries without productId are skipped, and a missing price is stored
                // as 0.
                database.runInTransaction {
                    dao.clear(type)
                    value.forEach { it.productId?.apply {
                        dao.insert(CachedProduct(this, type, it.price ?: 0)) }
                    }
                }
                // Products are delivered from the cache after the write, so the callback gets the
                // stored rows, not the raw snapshot.
                val skus = if (owner.type.name.toLowerCase() == type) dao.getAll(type) else null
                onComplete {
                    // Records the version this product data was fetched for; it is written once
                    // for each type processed.
                    PreferenceManager.getDefaultSharedPreferences(owner.service.applicationContext).edit().putInt(owner.service.CACHE_VERSION_PREFERENCES, version).apply()
                    skus?.apply {
                        owner.callback.onDataReceived(ArrayList(map { p -> Product().apply { productId = p.productId; price = p.price } }))
                    }
                }

            }
        }
    }
}
