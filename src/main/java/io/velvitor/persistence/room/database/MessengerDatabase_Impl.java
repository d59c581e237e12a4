/*
 * Opens the messenger database and hands out its seven DAOs. createOpenHelper wraps a schema
 * delegate in a RoomOpenHelper. The delegate creates or drops the six tables, passes create and
 * open events to registered callbacks, and after a migration compares each table's columns with
 * the expected shape. The invalidation tracker watches all six tables. clearAllTables empties them
 * in one transaction and then compacts the file. Each getter builds its DAO on first call under
 * the instance lock and returns the cached object afterward, and every DAO is given this database
 * for its queries and transactions.
 */
package io.velvitor.persistence.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.velvitor.persistence.room.dao.AddressBookRecordDao;
import io.velvitor.persistence.room.dao.AddressBookRecordDao_Impl;
import io.velvitor.persistence.room.dao.AddressBookRecordRxDao;
import io.velvitor.persistence.room.dao.AddressBookRecordRxDao_Impl;
import io.velvitor.persistence.room.dao.ChannelSecretRecordDao;
import io.velvitor.persistence.room.dao.ChannelSecretRecordDao_Impl;
import io.velvitor.persistence.room.dao.GroupProfileDao;
import io.velvitor.persistence.room.dao.GroupProfileDao_Impl;
import io.velvitor.persistence.room.dao.MessageDao;
import io.velvitor.persistence.room.dao.MessageDao_Impl;
import io.velvitor.persistence.room.dao.PrivateKeyRecordDao;
import io.velvitor.persistence.room.dao.PrivateKeyRecordDao_Impl;
import io.velvitor.persistence.room.dao.UserProfileDao;
import io.velvitor.persistence.room.dao.UserProfileDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class MessengerDatabase_Impl extends MessengerDatabase {
  /**
   * There are seven volatile DAO slots, one per getter, and each is filled at most once under the
   * instance lock.
   */
  private volatile AddressBookRecordDao _addressBookRecordDao;

  private volatile AddressBookRecordRxDao _addressBookRecordRxDao;

  private volatile PrivateKeyRecordDao _privateKeyRecordDao;

  private volatile MessageDao _messageDao;

  private volatile ChannelSecretRecordDao _channelSecretRecordDao;

  private volatile GroupProfileDao _groupProfileDao;

  private volatile UserProfileDao _userProfileDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate describes version 1, matching the MessengerDatabase annotation. The two hash
    // strings after it let RoomOpenHelper check the identity kept in room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // secure and isChannel are NOT NULL integers, secret is a nullable blob, and uid is the
        // text key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AddressBookRecord` (`uid` TEXT NOT NULL, `chatUid` TEXT, `nick` TEXT, `secure` INTEGER NOT NULL, `secret` BLOB, `lastChangeTime` INTEGER NOT NULL, `isChannel` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `PrivateKeyRecord` (`uid` TEXT NOT NULL, `x` TEXT, PRIMARY KEY(`uid`))");
        // StoredMessage is keyed by fbKey text, not by an integer id.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `StoredMessage` (`fbKey` TEXT NOT NULL, `chatUid` TEXT, `user` TEXT, `time` INTEGER NOT NULL, `message` TEXT, `auth` TEXT, PRIMARY KEY(`fbKey`))");
        // This is the only table with an AUTOINCREMENT integer key. SQLite therefore assigns
        // increasing ids and does not reuse ids of deleted rows.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ChannelSecretRecord` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `secret` BLOB, `time` INTEGER NOT NULL)");
        // These four columns are the ones UserProfileDao_Impl binds and reads, and nick here is
        // NOT NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UserProfile` (`uid` TEXT NOT NULL, `nick` TEXT NOT NULL, `avatar` BLOB, `lastChangeTime` INTEGER NOT NULL, PRIMARY KEY(`uid`))");
        // GroupProfile has the UserProfile columns plus a required ownerUid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `GroupProfile` (`uid` TEXT NOT NULL, `nick` TEXT NOT NULL, `avatar` BLOB, `lastChangeTime` INTEGER NOT NULL, `ownerUid` TEXT NOT NULL, PRIMARY KEY(`uid`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps exactly one master row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"35379e922a46e58d33957cdd0016c15f\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // None of the six tables declares a foreign key, so they can be dropped in any order.
        _db.execSQL("DROP TABLE IF EXISTS `AddressBookRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `PrivateKeyRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `StoredMessage`");
        _db.execSQL("DROP TABLE IF EXISTS `ChannelSecretRecord`");
        _db.execSQL("DROP TABLE IF EXISTS `UserProfile`");
        _db.execSQL("DROP TABLE IF EXISTS `GroupProfile`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // A null callback list means nothing was registered, so onCreate ends without notifying
        // anyone.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database and the invalidation tracker are set before the callbacks run, so a
        // callback can query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Expected shapes are built and compared one table at a time in creation order, so the
        // first mismatching table is the one that throws.
        final HashMap<String, TableInfo.Column> _columnsAddressBookRecord = new HashMap<String, TableInfo.Column>(7);
        // The Column arguments are name, type, not-null flag, and primary key position. uid is the
        // key at position 1, and the other columns use 0.
        _columnsAddressBookRecord.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsAddressBookRecord.put("chatUid", new TableInfo.Column("chatUid", "TEXT", false, 0));
        _columnsAddressBookRecord.put("nick", new TableInfo.Column("nick", "TEXT", false, 0));
        _columnsAddressBookRecord.put("secure", new TableInfo.Column("secure", "INTEGER", true, 0));
        _columnsAddressBookRecord.put("secret", new TableInfo.Column("secret", "BLOB", false, 0));
        _columnsAddressBookRecord.put("lastChangeTime", new TableInfo.Column("lastChangeTime", "INTEGER", true, 0));
        _columnsAddressBookRecord.put("isChannel", new TableInfo.Column("isChannel", "INTEGER", true, 0));
        final TableInfo _infoAddressBookRecord = new TableInfo("AddressBookRecord", _columnsAddressBookRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingAddressBookRecord = TableInfo.read(_db, "AddressBookRecord");
        // If a table is missing or differs in any column, the comparison fails and an
        // IllegalStateException with both shapes stops the open.
        if (! _infoAddressBookRecord.equals(_existingAddressBookRecord)) {
          throw new IllegalStateException("Migration didn't properly handle AddressBookRecord(io.velvitor.persistence.room.entity.AddressBookRecord).\n"
                  + " Expected:\n" + _infoAddressBookRecord + "\n"
                  + " Found:\n" + _existingAddressBookRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsPrivateKeyRecord = new HashMap<String, TableInfo.Column>(2);
        _columnsPrivateKeyRecord.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsPrivateKeyRecord.put("x", new TableInfo.Column("x", "TEXT", false, 0));
        final TableInfo _infoPrivateKeyRecord = new TableInfo("PrivateKeyRecord", _columnsPrivateKeyRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingPrivateKeyRecord = TableInfo.read(_db, "PrivateKeyRecord");
        if (! _infoPrivateKeyRecord.equals(_existingPrivateKeyRecord)) {
          throw new IllegalStateException("Migration didn't properly handle PrivateKeyRecord(io.velvitor.persistence.room.entity.PrivateKeyRecord).\n"
                  + " Expected:\n" + _infoPrivateKeyRecord + "\n"
                  + " Found:\n" + _existingPrivateKeyRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsStoredMessage = new HashMap<String, TableInfo.Column>(6);
        _columnsStoredMessage.put("fbKey", new TableInfo.Column("fbKey", "TEXT", true, 1));
        _columnsStoredMessage.put("chatUid", new TableInfo.Column("chatUid", "TEXT", false, 0));
        _columnsStoredMessage.put("user", new TableInfo.Column("user", "TEXT", false, 0));
        _columnsStoredMessage.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        _columnsStoredMessage.put("message", new TableInfo.Column("message", "TEXT", false, 0));
        _columnsStoredMessage.put("auth", new TableInfo.Column("auth", "TEXT", false, 0));
        final TableInfo _infoStoredMessage = new TableInfo("StoredMessage", _columnsStoredMessage, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingStoredMessage = TableInfo.read(_db, "StoredMessage");
        if (! _infoStoredMessage.equals(_existingStoredMessage)) {
          throw new IllegalStateException("Migration didn't properly handle StoredMessage(io.velvitor.persistence.room.entity.StoredMessage).\n"
                  + " Expected:\n" + _infoStoredMessage + "\n"
                  + " Found:\n" + _existingStoredMessage);
        }
        final HashMap<String, TableInfo.Column> _columnsChannelSecretRecord = new HashMap<String, TableInfo.Column>(4);
        // id is required and is the key at position 1, matching the INTEGER PRIMARY KEY NOT NULL
        // column created above.
        _columnsChannelSecretRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsChannelSecretRecord.put("userId", new TableInfo.Column("userId", "TEXT", false, 0));
        _columnsChannelSecretRecord.put("secret", new TableInfo.Column("secret", "BLOB", false, 0));
        _columnsChannelSecretRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 0));
        final TableInfo _infoChannelSecretRecord = new TableInfo("ChannelSecretRecord", _columnsChannelSecretRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingChannelSecretRecord = TableInfo.read(_db, "ChannelSecretRecord");
        if (! _infoChannelSecretRecord.equals(_existingChannelSecretRecord)) {
          throw new IllegalStateException("Migration didn't properly handle ChannelSecretRecord(io.velvitor.persistence.room.entity.ChannelSecretRecord).\n"
                  + " Expected:\n" + _infoChannelSecretRecord + "\n"
                  + " Found:\n" + _existingChannelSecretRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsUserProfile = new HashMap<String, TableInfo.Column>(4);
        _columnsUserProfile.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        // nick is required here, while AddressBookRecord.nick is nullable. Each table is checked
        // only against its own map.
        _columnsUserProfile.put("nick", new TableInfo.Column("nick", "TEXT", true, 0));
        _columnsUserProfile.put("avatar", new TableInfo.Column("avatar", "BLOB", false, 0));
        _columnsUserProfile.put("lastChangeTime", new TableInfo.Column("lastChangeTime", "INTEGER", true, 0));
        final TableInfo _infoUserProfile = new TableInfo("UserProfile", _columnsUserProfile, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingUserProfile = TableInfo.read(_db, "UserProfile");
        if (! _infoUserProfile.equals(_existingUserProfile)) {
          throw new IllegalStateException("Migration didn't properly handle UserProfile(io.velvitor.persistence.room.entity.UserProfile).\n"
                  + " Expected:\n" + _infoUserProfile + "\n"
                  + " Found:\n" + _existingUserProfile);
        }
        final HashMap<String, TableInfo.Column> _columnsGroupProfile = new HashMap<String, TableInfo.Column>(5);
        _columnsGroupProfile.put("uid", new TableInfo.Column("uid", "TEXT", true, 1));
        _columnsGroupProfile.put("nick", new TableInfo.Column("nick", "TEXT", true, 0));
        _columnsGroupProfile.put("avatar", new TableInfo.Column("avatar", "BLOB", false, 0));
        _columnsGroupProfile.put("lastChangeTime", new TableInfo.Column("lastChangeTime", "INTEGER", true, 0));
        // ownerUid is the only column that sets GroupProfile apart from UserProfile in this check.
        _columnsGroupProfile.put("ownerUid", new TableInfo.Column("ownerUid", "TEXT", true, 0));
        final TableInfo _infoGroupProfile = new TableInfo("GroupProfile", _columnsGroupProfile, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingGroupProfile = TableInfo.read(_db, "GroupProfile");
        if (! _infoGroupProfile.equals(_existingGroupProfile)) {
          throw new IllegalStateException("Migration didn't properly handle GroupProfile(io.velvitor.persistence.room.entity.GroupProfile).\n"
                  + " Expected:\n" + _infoGroupProfile + "\n"
                  + " Found:\n" + _existingGroupProfile);
        }
      }
    }, "35379e922a46e58d33957cdd0016c15f", "21cd79dc1310c523d8a2d65c26fecb76");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Changes raise notifications only for these six names, which match the tables created above.
    return new InvalidationTracker(this, "AddressBookRecord","PrivateKeyRecord","StoredMessage","ChannelSecretRecord","UserProfile","GroupProfile");
  }

  @Override
  public void clearAllTables() {
    // This throws on the main thread before any row is touched.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // All six deletes share one transaction, so a failure part way through leaves every table as
      // it was.
      _db.execSQL("DELETE FROM `AddressBookRecord`");
      _db.execSQL("DELETE FROM `PrivateKeyRecord`");
      _db.execSQL("DELETE FROM `StoredMessage`");
      _db.execSQL("DELETE FROM `ChannelSecretRecord`");
      _db.execSQL("DELETE FROM `UserProfile`");
      _db.execSQL("DELETE FROM `GroupProfile`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint cursor is closed at once. VACUUM follows only if no outer transaction is
      // still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AddressBookRecordDao getAddressBookRecordDao() {
    // The unlocked read serves later calls, and the re-check inside synchronized stops two threads
    // from each building an AddressBookRecordDao_Impl.
    if (_addressBookRecordDao != null) {
      return _addressBookRecordDao;
    } else {
      synchronized(this) {
        if(_addressBookRecordDao == null) {
          _addressBookRecordDao = new AddressBookRecordDao_Impl(this);
        }
        return _addressBookRecordDao;
      }
    }
  }

  @Override
  public AddressBookRecordRxDao getAddressBookRecordRxDao() {
    // This uses the same double-checked pattern for the second address book DAO, which has its own
    // field.
    if (_addressBookRecordRxDao != null) {
      return _addressBookRecordRxDao;
    } else {
      synchronized(this) {
        if(_addressBookRecordRxDao == null) {
          _addressBookRecordRxDao = new AddressBookRecordRxDao_Impl(this);
        }
        return _addressBookRecordRxDao;
      }
    }
  }

  @Override
  public PrivateKeyRecordDao getPrivateKeyRecordDao() {
    if (_privateKeyRecordDao != null) {
      return _privateKeyRecordDao;
    } else {
      synchronized(this) {
        if(_privateKeyRecordDao == null) {
          _privateKeyRecordDao = new PrivateKeyRecordDao_Impl(this);
        }
        return _privateKeyRecordDao;
      }
    }
  }

  @Override
  public MessageDao getMessageDao() {
    // MessageDao is created on the first call and returned unchanged on every later call.
    if (_messageDao != null) {
      return _messageDao;
    } else {
      synchronized(this) {
        if(_messageDao == null) {
          _messageDao = new MessageDao_Impl(this);
        }
        return _messageDao;
      }
    }
  }

  @Override
  public ChannelSecretRecordDao getChannelSecretRecordDao() {
    if (_channelSecretRecordDao != null) {
      return _channelSecretRecordDao;
    } else {
      synchronized(this) {
        if(_channelSecretRecordDao == null) {
          _channelSecretRecordDao = new ChannelSecretRecordDao_Impl(this);
        }
        return _channelSecretRecordDao;
      }
    }
  }

  @Override
  public GroupProfileDao getGroupProfileDao() {
    if (_groupProfileDao != null) {
      return _groupProfileDao;
    } else {
      synchronized(this) {
        if(_groupProfileDao == null) {
          _groupProfileDao = new GroupProfileDao_Impl(this);
        }
        return _groupProfileDao;
      }
    }
  }

  @Override
  public UserProfileDao getUserProfileDao() {
    if (_userProfileDao != null) {
      return _userProfileDao;
    } else {
      synchronized(this) {
        if(_userProfileDao == null) {
          // The DAO receives this database. UserProfileDao_Impl, for example, runs each insert,
          // update and delete in its own transaction on it and reads through its query method.
          _userProfileDao = new UserProfileDao_Impl(this);
        }
        return _userProfileDao;
      }
    }
  }
}
