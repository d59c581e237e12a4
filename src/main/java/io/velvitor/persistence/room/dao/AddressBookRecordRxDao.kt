/*
 * Reactive Room DAO for address book records: reads return RxJava Flowables that re-query and emit
 * again whenever the AddressBookRecord table changes, while writes run synchronously.
 */
package io.velvitor.persistence.room.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

import io.velvitor.persistence.room.entity.AddressBookRecord
import io.reactivex.Flowable

@Dao
interface AddressBookRecordRxDao {
    /**
     * Emits nothing while no row has this uid; if several match, only the first is emitted.
     */
    @Query("SELECT * FROM AddressBookRecord WHERE uid = :uid")
    fun read(uid: String): Flowable<AddressBookRecord>

    @Query("SELECT * FROM AddressBookRecord WHERE chatUid = :uid")
    fun findByChatUid(uid: String): Flowable<AddressBookRecord>

    @get:Query("SELECT * FROM AddressBookRecord")
    val all: Flowable<List<AddressBookRecord>>

    /**
     * REPLACE deletes a row with a conflicting primary key and inserts this one instead of
     * failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(item: AddressBookRecord)

    @Update
    fun update(item: AddressBookRecord)

    @Delete
    fun delete(item: AddressBookRecord)
}
