/*
 * Room entity for an application keyed by packageName; equals and hashCode use only packageName,
 * so instances differing in name, URL or active flag still count as equal.
 */
package io.velvitor.persistence.room.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class VnnApplication(
        @PrimaryKey
        val packageName: String,
        val displayName: String,
        val downloadUrl: String?,
        val active: Boolean) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // A null other gives a null javaClass, so null and objects of other classes both return
        // false.
        if (javaClass != other?.javaClass) return false

        other as VnnApplication

        if (packageName != other.packageName) return false

        return true
    }

    override fun hashCode(): Int {
        return packageName.hashCode()
    }

    override fun toString(): String {
        return "VnnApplication(packageName=$packageName, displayName=$displayName, downloadUrl=$downloadUrl, active=$active)"
    }
}
