/*
 * Stores VnnApplication rows keyed by packageName. Three adapters built in the constructor bind an
 * entity's fields in column order. Each write method runs one adapter inside its own transaction
 * on the shared RoomDatabase. getAll reads every row back through a pooled query and turns the
 * integer active column into a boolean. There is no lookup by key: callers either write a single
 * entity or read the whole table.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.VnnApplication;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class VnnApplicationDao_Impl implements VnnApplicationDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfVnnApplication;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfVnnApplication;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfVnnApplication;
  public VnnApplicationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVnnApplication = new EntityInsertionAdapter<VnnApplication>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a second insert with an existing packageName fail with a constraint error
        // instead of overwriting the stored row.
        return "INSERT OR ABORT INTO `VnnApplication`(`packageName`,`displayName`,`downloadUrl`,`active`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VnnApplication value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDisplayName());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
        // SQLite has no boolean column type, so active is stored as 1 for true and 0 for false.
        // getAll reverses this mapping.
        final int _tmp;
        _tmp = value.getActive() ? 1 : 0;
        stmt.bindLong(4, _tmp);
      }
    };
    this.__deletionAdapterOfVnnApplication = new EntityDeletionOrUpdateAdapter<VnnApplication>(__db) {
      @Override
      public String createQuery() {
        // Only the packageName of the passed object decides which row is deleted.
        return "DELETE FROM `VnnApplication` WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VnnApplication value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
      }
    };
    this.__updateAdapterOfVnnApplication = new EntityDeletionOrUpdateAdapter<VnnApplication>(__db) {
      @Override
      public String createQuery() {
        // Every column is rewritten, including packageName, whose new value equals the WHERE value
        // bound at placeholder 5.
        return "UPDATE OR ABORT `VnnApplication` SET `packageName` = ?,`displayName` = ?,`downloadUrl` = ?,`active` = ? WHERE `packageName` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VnnApplication value) {
        if (value.getPackageName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getPackageName());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getDisplayName());
        }
        if (value.getDownloadUrl() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDownloadUrl());
        }
        final int _tmp;
        _tmp = value.getActive() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // The WHERE key is bound from the same getter as placeholder 1, so this update cannot move
        // a row to a different packageName.
        if (value.getPackageName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPackageName());
        }
      }
    };
  }

  @Override
  public void insert(VnnApplication vnnApplication) {
    // The adapter call sits between beginTransaction and setTransactionSuccessful, so any failure
    // leaves endTransaction to roll the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfVnnApplication.insert(vnnApplication);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(VnnApplication vnnApplication) {
    __db.beginTransaction();
    try {
      // The affected-row count from handle is discarded, so an unknown packageName is not reported
      // to the caller.
      __deletionAdapterOfVnnApplication.handle(vnnApplication);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(VnnApplication vnnApplication) {
    __db.beginTransaction();
    try {
      // handle binds all five placeholders and runs the UPDATE once for this entity.
      __updateAdapterOfVnnApplication.handle(vnnApplication);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VnnApplication> getAll() {
    final String _sql = "SELECT * FROM VnnApplication";
    // With no arguments, acquire is given zero bind slots. The release in the finally block
    // returns the query to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfPackageName = _cursor.getColumnIndexOrThrow("packageName");
      final int _cursorIndexOfDisplayName = _cursor.getColumnIndexOrThrow("displayName");
      final int _cursorIndexOfDownloadUrl = _cursor.getColumnIndexOrThrow("downloadUrl");
      final int _cursorIndexOfActive = _cursor.getColumnIndexOrThrow("active");
      // Capacity is the cursor's row count. An empty table returns an empty list.
      final List<VnnApplication> _result = new ArrayList<VnnApplication>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VnnApplication _item;
        final String _tmpPackageName;
        _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
        final String _tmpDisplayName;
        _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfDownloadUrl);
        final boolean _tmpActive;
        final int _tmp;
        // Any non-zero stored value reads as active. A 1 written by the adapters gives true, and 0
        // gives false.
        _tmp = _cursor.getInt(_cursorIndexOfActive);
        _tmpActive = _tmp != 0;
        _item = new VnnApplication(_tmpPackageName,_tmpDisplayName,_tmpDownloadUrl,_tmpActive);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs whether the mapping succeeds or throws, so the cursor is always closed and the
      // query always released.
      _cursor.close();
      _statement.release();
    }
  }
}
