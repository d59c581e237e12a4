/*
 * Plain holder, not a Room table, for a versioned string list with an auth string.
 */
package io.velvitor.persistence.room.entity

data class BackupAddressBookRecord(
        var version: Int? = null,
        var data: List<String>? = null,
        var auth: String? = null
)
