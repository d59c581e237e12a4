/*
 * Checks whether the cached products of one type are current, given a version snapshot. A newer
 * remote version starts a one-time read of the "application" database's "products" node, which
 * SkusDataListener handles. Otherwise the cached products of the type are loaded off the main
 * thread and delivered to the callback. Cancellation goes to onError.
 */
package io.velvitor.transport

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import io.velvitor.persistence.room.VnnSettingsDatabaseHolder
import io.velvitor.transport.entity.Product
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.onComplete

class SkusVersionListener(val service: FirebaseTransportService, val callback: TransportService.DataCallbackAsync<ArrayList<Product>>, private val productsVersion: Int, val type: FirebaseTransportService.ProductType) : ValueEventListener {
    override fun onCancelled(databaseError: DatabaseError) {
        callback.onError(databaseError.message)
    }

    override fun onDataChange(dataSnapshot: DataSnapshot) {
        // A missing version counts as 0. For example, remote 3 against cached 2 reloads, while an
        // absent remote version against cached 0 uses the cache.
        val newVersion = dataSnapshot.getValue(Int::class.java) ?: 0
        // Reload the products only when the remote version is newer than the cached one
        if (newVersion > productsVersion) {
            FirebaseHelper.getDatabase(service, "application").child("products").addListenerForSingleValueEvent(SkusDataListener(this, newVersion))
        } else {
            // The Room query runs in the background, and the mapped products are delivered in
            // onComplete.
            doAsync {
                val skus = VnnSettingsDatabaseHolder.getCacheDatabase(service).cachedProductDao().getAll(type.name.toLowerCase())
                onComplete { callback.onDataReceived(ArrayList(skus.map { Product().apply { productId = it.productId; price = it.price } })) }
            }
        }
    }
}
