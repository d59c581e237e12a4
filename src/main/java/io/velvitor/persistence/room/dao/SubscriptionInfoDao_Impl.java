/*
 * Stores SubscriptionInfo rows (an id, a name and two nullable numeric dates) through Room. The
 * constructor builds insert, delete and update adapters plus a shared statement that empties the
 * table. Each write method runs one of these inside its own transaction, so a throw rolls the
 * change back. getAll and get run pooled queries and map each row back into a SubscriptionInfo,
 * keeping NULL dates as null Longs. Cursors and queries are released in finally blocks on every
 * path.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.SubscriptionInfo;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class SubscriptionInfoDao_Impl implements SubscriptionInfoDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfSubscriptionInfo;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSubscriptionInfo;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSubscriptionInfo;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  public SubscriptionInfoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSubscriptionInfo = new EntityInsertionAdapter<SubscriptionInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means a row conflicting on a unique key is replaced rather than
        // rejected. If id is that key, saving id s1 twice leaves one row holding the later name
        // and dates.
        return "INSERT OR REPLACE INTO `SubscriptionInfo`(`id`,`name`,`activationDate`,`expiredDate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionInfo value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        // The dates are boxed Longs. A null binds SQL NULL; otherwise the unboxed value binds as
        // an integer.
        if (value.getActivationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getActivationDate());
        }
        if (value.getExpiredDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getExpiredDate());
        }
      }
    };
    this.__deletionAdapterOfSubscriptionInfo = new EntityDeletionOrUpdateAdapter<SubscriptionInfo>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by id only, so the other fields of the passed object are ignored.
        return "DELETE FROM `SubscriptionInfo` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionInfo value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    this.__updateAdapterOfSubscriptionInfo = new EntityDeletionOrUpdateAdapter<SubscriptionInfo>(__db) {
      @Override
      public String createQuery() {
        // id is bound twice, for SET (index 1) and WHERE (index 5), so the row keeps its id and
        // only name and dates change. A missing row means nothing changes. A constraint violation
        // aborts the statement and throws.
        return "UPDATE OR ABORT `SubscriptionInfo` SET `id` = ?,`name` = ?,`activationDate` = ?,`expiredDate` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SubscriptionInfo value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        if (value.getActivationDate() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getActivationDate());
        }
        if (value.getExpiredDate() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, value.getExpiredDate());
        }
        if (value.getId() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getId());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so executing this removes every row of the table.
        final String _query = "DELETE FROM SubscriptionInfo";
        return _query;
      }
    };
  }

  @Override
  public void insert(SubscriptionInfo item) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSubscriptionInfo.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(SubscriptionInfo item) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfSubscriptionInfo.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(SubscriptionInfo item) {
    __db.beginTransaction();
    try {
      __updateAdapterOfSubscriptionInfo.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The shared statement is taken before the transaction and returned in finally after it ends,
    // even on failure, so later calls can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<SubscriptionInfo> getAll() {
    final String _sql = "SELECT * FROM SubscriptionInfo";
    // The SQL has no placeholders, hence zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Indexes are looked up by name once. A missing column throws before iteration starts.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfActivationDate = _cursor.getColumnIndexOrThrow("activationDate");
      final int _cursorIndexOfExpiredDate = _cursor.getColumnIndexOrThrow("expiredDate");
      // The list is sized to the row count, and an empty table yields an empty list.
      final List<SubscriptionInfo> _result = new ArrayList<SubscriptionInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SubscriptionInfo _item;
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Long _tmpActivationDate;
        // isNull is checked first so that a stored NULL comes back as a null Long rather than
        // whatever getLong yields for NULL. For example, an unset expiredDate round-trips as null,
        // not as a number.
        if (_cursor.isNull(_cursorIndexOfActivationDate)) {
          _tmpActivationDate = null;
        } else {
          _tmpActivationDate = _cursor.getLong(_cursorIndexOfActivationDate);
        }
        final Long _tmpExpiredDate;
        if (_cursor.isNull(_cursorIndexOfExpiredDate)) {
          _tmpExpiredDate = null;
        } else {
          _tmpExpiredDate = _cursor.getLong(_cursorIndexOfExpiredDate);
        }
        _item = new SubscriptionInfo(_tmpId,_tmpName,_tmpActivationDate,_tmpExpiredDate);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public SubscriptionInfo get(String id) {
    // LIMIT 1 returns at most one row. A null id binds NULL, which matches nothing, so get(null)
    // returns null.
    final String _sql = "SELECT * FROM SubscriptionInfo WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfActivationDate = _cursor.getColumnIndexOrThrow("activationDate");
      final int _cursorIndexOfExpiredDate = _cursor.getColumnIndexOrThrow("expiredDate");
      final SubscriptionInfo _result;
      // moveToFirst is false when no row matched, and the method then returns null instead of
      // throwing.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        _tmpId = _cursor.getString(_cursorIndexOfId);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final Long _tmpActivationDate;
        if (_cursor.isNull(_cursorIndexOfActivationDate)) {
          _tmpActivationDate = null;
        } else {
          _tmpActivationDate = _cursor.getLong(_cursorIndexOfActivationDate);
        }
        final Long _tmpExpiredDate;
        if (_cursor.isNull(_cursorIndexOfExpiredDate)) {
          _tmpExpiredDate = null;
        } else {
          _tmpExpiredDate = _cursor.getLong(_cursorIndexOfExpiredDate);
        }
        _result = new SubscriptionInfo(_tmpId,_tmpName,_tmpActivationDate,_tmpExpiredDate);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
