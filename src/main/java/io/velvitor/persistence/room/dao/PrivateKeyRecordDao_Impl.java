/*
 * Persists PrivateKeyRecord rows of two text columns, uid and x, through Room. Insert, delete and
 * update each go through an adapter built once in the constructor and run inside their own
 * transaction, so an exception rolls the write back before it propagates. getAll and read run
 * pooled queries, turn each cursor row into a PrivateKeyRecord, and release the cursor and the
 * query in finally. Both columns bind as SQL NULL when the getter returns null.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.PrivateKeyRecord;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class PrivateKeyRecordDao_Impl implements PrivateKeyRecordDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfPrivateKeyRecord;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfPrivateKeyRecord;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfPrivateKeyRecord;
  public PrivateKeyRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPrivateKeyRecord = new EntityInsertionAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a record conflicting with a stored key replaces that row. If uid
        // is that key, writing the same uid twice keeps only the later x.
        return "INSERT OR REPLACE INTO `PrivateKeyRecord`(`uid`,`x`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getX() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getX());
        }
      }
    };
    this.__deletionAdapterOfPrivateKeyRecord = new EntityDeletionOrUpdateAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        // Only uid is bound, so x of the passed record plays no part in which row is removed.
        return "DELETE FROM `PrivateKeyRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfPrivateKeyRecord = new EntityDeletionOrUpdateAdapter<PrivateKeyRecord>(__db) {
      @Override
      public String createQuery() {
        // uid fills both SET (index 1) and WHERE (index 3), so update changes x of the row with
        // that uid and leaves the key as it is. A uid with no row changes nothing, and a
        // constraint violation aborts the statement and throws.
        return "UPDATE OR ABORT `PrivateKeyRecord` SET `uid` = ?,`x` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, PrivateKeyRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getX() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getX());
        }
        if (value.getUid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(PrivateKeyRecord item) {
    __db.beginTransaction();
    try {
      // A failure here skips setTransactionSuccessful, so endTransaction rolls the insert back.
      __insertionAdapterOfPrivateKeyRecord.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(PrivateKeyRecord item) {
    __db.beginTransaction();
    try {
      // handle binds the uid and executes the DELETE within the surrounding transaction.
      __deletionAdapterOfPrivateKeyRecord.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(PrivateKeyRecord item) {
    __db.beginTransaction();
    try {
      __updateAdapterOfPrivateKeyRecord.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<PrivateKeyRecord> getAll() {
    final String _sql = "SELECT * FROM PrivateKeyRecord";
    // The SQL has no placeholders, hence zero arguments. The pooled query is released after the
    // cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once. A missing column throws before any row is mapped.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      // The list is presized from the row count, and an empty table gives an empty list.
      final List<PrivateKeyRecord> _result = new ArrayList<PrivateKeyRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PrivateKeyRecord _item;
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        final String _tmpX;
        _tmpX = _cursor.getString(_cursorIndexOfX);
        _item = new PrivateKeyRecord(_tmpUid,_tmpX);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PrivateKeyRecord read(String uid) {
    // A null uid binds NULL, which equality never matches, so read(null) returns null.
    final String _sql = "SELECT * FROM PrivateKeyRecord WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfX = _cursor.getColumnIndexOrThrow("x");
      final PrivateKeyRecord _result;
      // When no row matches, moveToFirst is false and the method returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        final String _tmpX;
        _tmpX = _cursor.getString(_cursorIndexOfX);
        _result = new PrivateKeyRecord(_tmpUid,_tmpX);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
