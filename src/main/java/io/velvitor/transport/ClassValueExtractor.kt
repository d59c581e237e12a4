/*
 * Reads a snapshot as the configured class and returns it as Serializable, or null when the
 * snapshot is empty.
 */
package io.velvitor.transport

import com.google.firebase.database.DataSnapshot
import java.io.Serializable

internal class ClassValueExtractor(private val valueType: Class<*>) : FirebaseTransportService.ValueExtractor<Serializable> {
    override fun getValue(dataSnapshot: DataSnapshot): Serializable? {
        return dataSnapshot.getValue(valueType) as Serializable?
    }
}
