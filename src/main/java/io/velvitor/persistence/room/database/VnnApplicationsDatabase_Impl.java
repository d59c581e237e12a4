/*
 * Builds the Room database that stores one table, VnnApplication, keyed by package name.
 * createOpenHelper gives the configured SQLite helper factory a RoomOpenHelper delegate. The
 * delegate creates or drops the table, checks the table's shape after a migration and passes
 * create and open events to registered callbacks. The invalidation tracker watches the same table,
 * clearAllTables empties it, and vnnApplicationDao hands out a single DAO that lives as long as
 * this database.
 */
package io.velvitor.persistence.room.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import io.velvitor.persistence.room.dao.VnnApplicationDao;
import io.velvitor.persistence.room.dao.VnnApplicationDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class VnnApplicationsDatabase_Impl extends VnnApplicationsDatabase {
  /**
   * Volatile so that the unlocked first check in vnnApplicationDao sees a DAO that another thread
   * has fully built.
   */
  private volatile VnnApplicationDao _vnnApplicationDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) sets schema version 1. The two hashes after the delegate are the identity hashes
    // that RoomOpenHelper checks against room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // packageName is the primary key, so a second row with the same package name conflicts.
        // downloadUrl is the only column that may hold null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `VnnApplication` (`packageName` TEXT NOT NULL, `displayName` TEXT NOT NULL, `downloadUrl` TEXT, `active` INTEGER NOT NULL, PRIMARY KEY(`packageName`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the schema's identity hash. INSERT OR REPLACE keeps a single row for this id
        // however often the tables are created.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"fdc9d97a09566a445f5e3ba31f241817\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the entity table, so room_master_table and its hash stay.
        _db.execSQL("DROP TABLE IF EXISTS `VnnApplication`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase is set before the invalidation tracker is initialised and before the callbacks
        // run, so both see the open database.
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
        // Describes the table as the entity expects it: column name, SQL type, not-null flag and
        // primary key position (1 for packageName, 0 for the others), with no foreign keys or
        // indices.
        final HashMap<String, TableInfo.Column> _columnsVnnApplication = new HashMap<String, TableInfo.Column>(4);
        _columnsVnnApplication.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1));
        _columnsVnnApplication.put("displayName", new TableInfo.Column("displayName", "TEXT", true, 0));
        _columnsVnnApplication.put("downloadUrl", new TableInfo.Column("downloadUrl", "TEXT", false, 0));
        _columnsVnnApplication.put("active", new TableInfo.Column("active", "INTEGER", true, 0));
        final TableInfo _infoVnnApplication = new TableInfo("VnnApplication", _columnsVnnApplication, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // Reads the table's real shape from the file. Any difference in columns, types,
        // nullability or keys fails the migration, and the message holds both descriptions.
        final TableInfo _existingVnnApplication = TableInfo.read(_db, "VnnApplication");
        if (! _infoVnnApplication.equals(_existingVnnApplication)) {
          throw new IllegalStateException("Migration didn't properly handle VnnApplication(io.velvitor.persistence.room.entity.VnnApplication).\n"
                  + " Expected:\n" + _infoVnnApplication + "\n"
                  + " Found:\n" + _existingVnnApplication);
        }
      }
    }, "fdc9d97a09566a445f5e3ba31f241817", "32a9e138afd8d492a55c3aafb9b66656");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The configuration's factory, not this class, chooses the SQLite implementation behind the
    // returned helper.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only VnnApplication is observed, so only writes to it notify observers.
    return new InvalidationTracker(this, "VnnApplication");
  }

  @Override
  public void clearAllTables() {
    // Throws on the main thread, because the delete, checkpoint and VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `VnnApplication`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if the delete throws. Without setTransactionSuccessful the delete is rolled
      // back.
      super.endTransaction();
      // The full WAL checkpoint writes pending pages into the main file, and VACUUM then shrinks
      // that file. VACUUM is skipped while an outer transaction is still open, because SQLite
      // cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public VnnApplicationDao vnnApplicationDao() {
    // Double-checked locking. The common path reads the volatile field without a lock, and the
    // synchronized re-check ensures that threads racing here create just one
    // VnnApplicationDao_Impl.
    if (_vnnApplicationDao != null) {
      return _vnnApplicationDao;
    } else {
      synchronized(this) {
        if(_vnnApplicationDao == null) {
          _vnnApplicationDao = new VnnApplicationDao_Impl(this);
        }
        return _vnnApplicationDao;
      }
    }
  }
}
