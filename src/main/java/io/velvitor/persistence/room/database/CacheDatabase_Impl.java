/*
 * Builds the SQLite open helper for the cache database and hands out its two DAOs.
 * createOpenHelper wraps a schema delegate in a RoomOpenHelper. The delegate creates and drops the
 * CachedServer and CachedProduct tables and forwards create and open events to registered
 * callbacks. After a migration, it also checks that both tables still have the expected columns.
 * The invalidation tracker watches the same two tables, clearAllTables empties them, and each DAO
 * getter builds its DAO once and reuses it after that.
 */
package io.velvitor.persistence.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.velvitor.persistence.room.dao.CachedProductDao;
import io.velvitor.persistence.room.dao.CachedProductDao_Impl;
import io.velvitor.persistence.room.dao.CachedServerDao;
import io.velvitor.persistence.room.dao.CachedServerDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class CacheDatabase_Impl extends CacheDatabase {
  /**
   * The field is volatile so that a DAO stored inside the synchronized block is seen by threads
   * that take the unlocked fast path.
   */
  private volatile CachedServerDao _cachedServerDao;

  private volatile CachedProductDao _cachedProductDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 1 is the schema version this delegate describes. The two hash strings after the delegate
    // go to RoomOpenHelper, which checks them against the identity_hash stored in
    // room_master_table.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CachedServer` (`region` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `changeDate` INTEGER NOT NULL, PRIMARY KEY(`region`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `CachedProduct` (`productId` TEXT NOT NULL, `type` TEXT NOT NULL, `price` INTEGER NOT NULL, PRIMARY KEY(`productId`))");
        // The master table keeps its single row under id 42, and INSERT OR REPLACE overwrites that
        // same row each time this runs.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"6b2107abfcfdf13c12941c810368539c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // IF EXISTS lets the drop run even when a table is already gone.
        _db.execSQL("DROP TABLE IF EXISTS `CachedServer`");
        _db.execSQL("DROP TABLE IF EXISTS `CachedProduct`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is guarded.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback
        // that uses this database finds both ready.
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
        final HashMap<String, TableInfo.Column> _columnsCachedServer = new HashMap<String, TableInfo.Column>(4);
        // The Column arguments are name, SQL type, not-null flag, and primary key position.
        // Position 1 marks the single key column and 0 marks a non-key column.
        _columnsCachedServer.put("region", new TableInfo.Column("region", "TEXT", true, 1));
        _columnsCachedServer.put("host", new TableInfo.Column("host", "TEXT", true, 0));
        _columnsCachedServer.put("port", new TableInfo.Column("port", "INTEGER", true, 0));
        _columnsCachedServer.put("changeDate", new TableInfo.Column("changeDate", "INTEGER", true, 0));
        final TableInfo _infoCachedServer = new TableInfo("CachedServer", _columnsCachedServer, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingCachedServer = TableInfo.read(_db, "CachedServer");
        // Any difference between the expected table and the table on disk stops the open with an
        // exception. For example, a column that lost NOT NULL or a missing column triggers it, and
        // the message prints both shapes.
        if (! _infoCachedServer.equals(_existingCachedServer)) {
          throw new IllegalStateException("Migration didn't properly handle CachedServer(io.velvitor.persistence.room.entity.CachedServer).\n"
                  + " Expected:\n" + _infoCachedServer + "\n"
                  + " Found:\n" + _existingCachedServer);
        }
        final HashMap<String, TableInfo.Column> _columnsCachedProduct = new HashMap<String, TableInfo.Column>(3);
        _columnsCachedProduct.put("productId", new TableInfo.Column("productId", "TEXT", true, 1));
        _columnsCachedProduct.put("type", new TableInfo.Column("type", "TEXT", true, 0));
        _columnsCachedProduct.put("price", new TableInfo.Column("price", "INTEGER", true, 0));
        final TableInfo _infoCachedProduct = new TableInfo("CachedProduct", _columnsCachedProduct, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingCachedProduct = TableInfo.read(_db, "CachedProduct");
        if (! _infoCachedProduct.equals(_existingCachedProduct)) {
          throw new IllegalStateException("Migration didn't properly handle CachedProduct(io.velvitor.persistence.room.entity.CachedProduct).\n"
                  + " Expected:\n" + _infoCachedProduct + "\n"
                  + " Found:\n" + _existingCachedProduct);
        }
      }
    }, "6b2107abfcfdf13c12941c810368539c", "02e8e1fbbf0ff2d1560aa9fb48a01104");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Change notifications cover only the tables named here, which are the two this delegate
    // creates.
    return new InvalidationTracker(this, "CachedServer","CachedProduct");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread, because the deletes, checkpoint and VACUUM below
    // all block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `CachedServer`");
      _db.execSQL("DELETE FROM `CachedProduct`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the log back into the main file.
      // VACUUM then runs only when no enclosing transaction is still open, because SQLite refuses
      // VACUUM inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public CachedServerDao cachedServerDao() {
    // This is double-checked locking: the unlocked read returns an existing DAO, and the second
    // check under the lock stops two threads from each creating one.
    if (_cachedServerDao != null) {
      return _cachedServerDao;
    } else {
      synchronized(this) {
        if(_cachedServerDao == null) {
          _cachedServerDao = new CachedServerDao_Impl(this);
        }
        return _cachedServerDao;
      }
    }
  }

  @Override
  public CachedProductDao cachedProductDao() {
    if (_cachedProductDao != null) {
      return _cachedProductDao;
    } else {
      synchronized(this) {
        if(_cachedProductDao == null) {
          _cachedProductDao = new CachedProductDao_Impl(this);
        }
        return _cachedProductDao;
      }
    }
  }
}
