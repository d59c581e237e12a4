/*
 * Opens the database that holds CryptoCover and SubscriptionInfo rows and supplies a DAO for each.
 * createOpenHelper builds a RoomOpenHelper around a delegate that creates, drops and
 * post-migration validates the two tables, and it passes open and create events on to registered
 * callbacks. The DAO getters share this instance, so every DAO runs its queries and transactions
 * on the one helper built here. clearAllTables deletes both tables' rows in a single transaction,
 * then compacts the file.
 */
package io.velvitor.persistence.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.velvitor.persistence.room.dao.CryptoCoverDao;
import io.velvitor.persistence.room.dao.CryptoCoverDao_Impl;
import io.velvitor.persistence.room.dao.SubscriptionInfoDao;
import io.velvitor.persistence.room.dao.SubscriptionInfoDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class CryptoCoverDatabase_Impl extends CryptoCoverDatabase {
  /**
   * The DAO stays null until cryptoCoverDao is first called. Being volatile lets later readers
   * skip the lock once it is set.
   */
  private volatile CryptoCoverDao _cryptoCoverDao;

  private volatile SubscriptionInfoDao _subscriptionInfoDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate describes schema version 1. RoomOpenHelper receives the delegate and two hash
    // strings to compare with the identity stored in the file.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Of the twelve columns, only id, enabled, rateFix and rate are NOT NULL, and id is the
        // text primary key. The eight date, money and currency columns accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CryptoCover` (`id` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `rateFix` INTEGER NOT NULL, `rate` INTEGER NOT NULL, `currency` TEXT, `profit` INTEGER, `coverStartDate` INTEGER, `coverExpiredDate` INTEGER, `periodCost` INTEGER, `periodStartDate` INTEGER, `periodExpiredDate` INTEGER, `expectedProfit` INTEGER, PRIMARY KEY(`id`))");
        // In SubscriptionInfo, id and name are required, while activationDate and expiredDate may
        // be NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SubscriptionInfo` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `activationDate` INTEGER, `expiredDate` INTEGER, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The single master row under id 42 is replaced, not duplicated, on every call.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"5dcb33777fcea2f8b79f0fb3e324de82\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Both drops use IF EXISTS, so a partly created schema can still be dropped without an
        // error.
        _db.execSQL("DROP TABLE IF EXISTS `CryptoCover`");
        _db.execSQL("DROP TABLE IF EXISTS `SubscriptionInfo`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The callback list is copied from the size at loop start, and a null list means nothing
        // is notified.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The open database is recorded and the tracker is initialised before any user onOpen
        // callback sees the database.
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
        final HashMap<String, TableInfo.Column> _columnsCryptoCover = new HashMap<String, TableInfo.Column>(12);
        // Each not-null flag must agree with the CREATE statement above. For example, currency is
        // TEXT without NOT NULL, so its flag is false, while enabled has NOT NULL and gets true.
        _columnsCryptoCover.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsCryptoCover.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0));
        _columnsCryptoCover.put("rateFix", new TableInfo.Column("rateFix", "INTEGER", true, 0));
        _columnsCryptoCover.put("rate", new TableInfo.Column("rate", "INTEGER", true, 0));
        _columnsCryptoCover.put("currency", new TableInfo.Column("currency", "TEXT", false, 0));
        _columnsCryptoCover.put("profit", new TableInfo.Column("profit", "INTEGER", false, 0));
        _columnsCryptoCover.put("coverStartDate", new TableInfo.Column("coverStartDate", "INTEGER", false, 0));
        _columnsCryptoCover.put("coverExpiredDate", new TableInfo.Column("coverExpiredDate", "INTEGER", false, 0));
        _columnsCryptoCover.put("periodCost", new TableInfo.Column("periodCost", "INTEGER", false, 0));
        _columnsCryptoCover.put("periodStartDate", new TableInfo.Column("periodStartDate", "INTEGER", false, 0));
        _columnsCryptoCover.put("periodExpiredDate", new TableInfo.Column("periodExpiredDate", "INTEGER", false, 0));
        _columnsCryptoCover.put("expectedProfit", new TableInfo.Column("expectedProfit", "INTEGER", false, 0));
        final TableInfo _infoCryptoCover = new TableInfo("CryptoCover", _columnsCryptoCover, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingCryptoCover = TableInfo.read(_db, "CryptoCover");
        // A mismatch throws IllegalStateException naming the entity class and listing the expected
        // and found shapes, which aborts the open.
        if (! _infoCryptoCover.equals(_existingCryptoCover)) {
          throw new IllegalStateException("Migration didn't properly handle CryptoCover(io.velvitor.persistence.room.entity.CryptoCover).\n"
                  + " Expected:\n" + _infoCryptoCover + "\n"
                  + " Found:\n" + _existingCryptoCover);
        }
        final HashMap<String, TableInfo.Column> _columnsSubscriptionInfo = new HashMap<String, TableInfo.Column>(4);
        _columnsSubscriptionInfo.put("id", new TableInfo.Column("id", "TEXT", true, 1));
        _columnsSubscriptionInfo.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsSubscriptionInfo.put("activationDate", new TableInfo.Column("activationDate", "INTEGER", false, 0));
        _columnsSubscriptionInfo.put("expiredDate", new TableInfo.Column("expiredDate", "INTEGER", false, 0));
        final TableInfo _infoSubscriptionInfo = new TableInfo("SubscriptionInfo", _columnsSubscriptionInfo, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingSubscriptionInfo = TableInfo.read(_db, "SubscriptionInfo");
        // SubscriptionInfo is checked only after CryptoCover passes, so when both differ only the
        // first is reported.
        if (! _infoSubscriptionInfo.equals(_existingSubscriptionInfo)) {
          throw new IllegalStateException("Migration didn't properly handle SubscriptionInfo(io.velvitor.persistence.room.entity.SubscriptionInfo).\n"
                  + " Expected:\n" + _infoSubscriptionInfo + "\n"
                  + " Found:\n" + _existingSubscriptionInfo);
        }
      }
    }, "5dcb33777fcea2f8b79f0fb3e324de82", "825f974522f47be017fcdec09786ef81");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Observers are notified only about changes to these two tables.
    return new InvalidationTracker(this, "CryptoCover","SubscriptionInfo");
  }

  @Override
  public void clearAllTables() {
    // The main-thread check comes first, so nothing is deleted when called from the wrong thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so on success both tables are emptied, and if either
      // fails neither change is kept.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CryptoCover`");
      _db.execSQL("DELETE FROM `SubscriptionInfo`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint query's cursor is closed right away, because only its side effect on the
      // WAL file matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CryptoCoverDao cryptoCoverDao() {
    // This is the unlocked fast path, and the synchronized re-check below ensures one
    // CryptoCoverDao_Impl per database object.
    if (_cryptoCoverDao != null) {
      return _cryptoCoverDao;
    } else {
      synchronized(this) {
        if(_cryptoCoverDao == null) {
          _cryptoCoverDao = new CryptoCoverDao_Impl(this);
        }
        return _cryptoCoverDao;
      }
    }
  }

  @Override
  public SubscriptionInfoDao subscriptionInfoDao() {
    // This follows the same lazy, once-only creation as cryptoCoverDao, with a separate field and
    // the same lock.
    if (_subscriptionInfoDao != null) {
      return _subscriptionInfoDao;
    } else {
      synchronized(this) {
        if(_subscriptionInfoDao == null) {
          _subscriptionInfoDao = new SubscriptionInfoDao_Impl(this);
        }
        return _subscriptionInfoDao;
      }
    }
  }
}
