/*
 * Declares the messenger schema as six entity classes at version 1, with one abstract getter for
 * each of its seven DAOs. MessengerDatabase_Impl in this package extends it and backs each getter
 * with a DAO created on first use and cached afterward.
 */
package io.velvitor.persistence.room.database;

import androidx.room.Database;
import androidx.room.RoomDatabase;

import io.velvitor.persistence.room.dao.AddressBookRecordDao;
import io.velvitor.persistence.room.dao.AddressBookRecordRxDao;
import io.velvitor.persistence.room.dao.ChannelSecretRecordDao;
import io.velvitor.persistence.room.dao.GroupProfileDao;
import io.velvitor.persistence.room.dao.MessageDao;
import io.velvitor.persistence.room.dao.PrivateKeyRecordDao;
import io.velvitor.persistence.room.dao.UserProfileDao;
import io.velvitor.persistence.room.entity.AddressBookRecord;
import io.velvitor.persistence.room.entity.ChannelSecretRecord;
import io.velvitor.persistence.room.entity.GroupProfile;
import io.velvitor.persistence.room.entity.PrivateKeyRecord;
import io.velvitor.persistence.room.entity.StoredMessage;
import io.velvitor.persistence.room.entity.UserProfile;

/**
 * The version here matches the version 1 passed to the open helper delegate in
 * MessengerDatabase_Impl. The six entities match the six tables that class creates.
 */
@Database(entities = {AddressBookRecord.class, PrivateKeyRecord.class, StoredMessage.class, ChannelSecretRecord.class, UserProfile.class, GroupProfile.class }, version = 1)
public abstract class MessengerDatabase extends RoomDatabase {
    public abstract AddressBookRecordDao getAddressBookRecordDao();
    // Both address book getters are backed by AddressBookRecord rows, through separate DAO types.
    public abstract AddressBookRecordRxDao getAddressBookRecordRxDao();
    public abstract PrivateKeyRecordDao getPrivateKeyRecordDao();
    public abstract MessageDao getMessageDao();
    public abstract ChannelSecretRecordDao getChannelSecretRecordDao();
    public abstract GroupProfileDao getGroupProfileDao();
    public abstract UserProfileDao getUserProfileDao();
}
