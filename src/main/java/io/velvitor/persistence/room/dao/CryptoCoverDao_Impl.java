/*
 * Stores and loads CryptoCover rows through Room's RoomDatabase. Each write method runs an adapter
 * or a shared prepared statement inside its own transaction. The two read methods run a SELECT,
 * copy each cursor row column by column into a new CryptoCover, and then close the cursor and
 * release the pooled query. The insert, delete and update adapters are built once in the
 * constructor and reused for every call. Each adapter binds entity getters to positional '?'
 * parameters in the column order of its own SQL text, so the getter order and the SQL text must
 * change together.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.CryptoCover;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class CryptoCoverDao_Impl implements CryptoCoverDao {
  /**
   * Every adapter and shared statement below is bound to this database, and each public method
   * begins and ends its transaction on it.
   */
  private final RoomDatabase __db;
  /**
   * The three entity adapters keep their compiled SQL and are reused for every call, so the same
   * fields serve every caller.
   */
  private final EntityInsertionAdapter __insertionAdapterOfCryptoCover;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCryptoCover;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCryptoCover;
  /**
   * Shared statements for the raw-id delete and the full clear. Each is taken with acquire and
   * must be handed back with release after use.
   */
  private final SharedSQLiteStatement __preparedStmtOfDelete;
  private final SharedSQLiteStatement __preparedStmtOfClear;
  public CryptoCoverDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR ABORT makes a constraint violation, such as a clash on a unique column, fail the
    // statement instead of replacing the stored row; the surrounding transaction in insert then
    // rolls back.
    this.__insertionAdapterOfCryptoCover = new EntityInsertionAdapter<CryptoCover>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `CryptoCover`(`id`,`enabled`,`rateFix`,`rate`,`currency`,`profit`,`coverStartDate`,`coverExpiredDate`,`periodCost`,`periodStartDate`,`periodExpiredDate`,`expectedProfit`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoCover value) {
        // Parameter indices 1 to 12 follow the column list in createQuery above. Changing the
        // order of one without the other would write values into the wrong columns.
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        // SQLite has no boolean type, so enabled is stored as an integer: true becomes 1 and false
        // becomes 0. getAll and get read it back as "nonzero means true".
        final int _tmp;
        _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // rateFix and rate are bound without a null check, which matches the primitive long that
        // getAll and get read back for them.
        stmt.bindLong(3, value.getRateFix());
        stmt.bindLong(4, value.getRate());
        if (value.getCurrency() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCurrency());
        }
        // The boxed fields from here to parameter 12 each map null to SQL NULL, so an absent value
        // stays distinct from 0 when it is read back.
        if (value.getProfit() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getProfit());
        }
        if (value.getCoverStartDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getCoverStartDate());
        }
        if (value.getCoverExpiredDate() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getCoverExpiredDate());
        }
        if (value.getPeriodCost() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getPeriodCost());
        }
        if (value.getPeriodStartDate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getPeriodStartDate());
        }
        if (value.getPeriodExpiredDate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getPeriodExpiredDate());
        }
        if (value.getExpectedProfit() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getExpectedProfit());
        }
      }
    };
    // Deletion by entity binds only the id. A null id binds NULL, and because "id = NULL" is never
    // true in SQL, no row is deleted in that case.
    this.__deletionAdapterOfCryptoCover = new EntityDeletionOrUpdateAdapter<CryptoCover>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `CryptoCover` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoCover value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
      }
    };
    // The update binds 13 parameters: the 12 SET values, then the id again for the WHERE clause.
    // If no row has that id, nothing changes. OR ABORT makes a constraint violation fail the
    // statement instead of overwriting another row.
    this.__updateAdapterOfCryptoCover = new EntityDeletionOrUpdateAdapter<CryptoCover>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `CryptoCover` SET `id` = ?,`enabled` = ?,`rateFix` = ?,`rate` = ?,`currency` = ?,`profit` = ?,`coverStartDate` = ?,`coverExpiredDate` = ?,`periodCost` = ?,`periodStartDate` = ?,`periodExpiredDate` = ?,`expectedProfit` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CryptoCover value) {
        if (value.getId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getId());
        }
        final int _tmp;
        _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.getRateFix());
        stmt.bindLong(4, value.getRate());
        if (value.getCurrency() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCurrency());
        }
        if (value.getProfit() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindLong(6, value.getProfit());
        }
        if (value.getCoverStartDate() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getCoverStartDate());
        }
        if (value.getCoverExpiredDate() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getCoverExpiredDate());
        }
        if (value.getPeriodCost() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, value.getPeriodCost());
        }
        if (value.getPeriodStartDate() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getPeriodStartDate());
        }
        if (value.getPeriodExpiredDate() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, value.getPeriodExpiredDate());
        }
        if (value.getExpectedProfit() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, value.getExpectedProfit());
        }
        // Parameter 13 is the WHERE id, taken from the same getter as parameter 1. Parameter 1
        // therefore only rewrites id with its current value and cannot move the row to another
        // key.
        if (value.getId() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getId());
        }
      }
    };
    // Compiled once and reused through acquire and release. The id is bound fresh on each call in
    // delete(String).
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CryptoCover WHERE id = ?";
        return _query;
      }
    };
    // This statement has no WHERE clause, so running it removes every row of the table.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CryptoCover";
        return _query;
      }
    };
  }

  @Override
  public void insert(CryptoCover cover) {
    // setTransactionSuccessful is reached only if the adapter call did not throw. endTransaction
    // in finally then commits on success and rolls back on failure, and any exception still
    // reaches the caller.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCryptoCover.insert(cover);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CryptoCover cover) {
    __db.beginTransaction();
    try {
      // handle binds the entity's id and runs the DELETE built in the constructor, inside this
      // method's own transaction.
      __deletionAdapterOfCryptoCover.handle(cover);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CryptoCover cover) {
    __db.beginTransaction();
    try {
      // handle binds the 13 parameters and runs the UPDATE. A cover whose id matches no row passes
      // without error and changes nothing.
      __updateAdapterOfCryptoCover.handle(cover);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String uid) {
    // The statement is acquired before the transaction starts. It is released in finally after
    // endTransaction, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      // A null uid binds NULL, which no row's id can equal, so the call deletes nothing.
      if (uid == null) {
        _stmt.bindNull(1);
      } else {
        _stmt.bindString(1, uid);
      }
      // executeUpdateDelete returns the count of deleted rows, but this method discards it, so
      // callers cannot tell whether a row was removed.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public void clear() {
    // The same acquire, transaction and release pattern as delete(String), with no parameters to
    // bind.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<CryptoCover> getAll() {
    final String _sql = "SELECT * FROM CryptoCover";
    // The query takes zero bound arguments. The pooled RoomSQLiteQuery must be released in finally
    // after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if the table lacks any expected column, so a renamed column fails here rather than giving
      // wrong data.
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      final int _cursorIndexOfRateFix = _cursor.getColumnIndexOrThrow("rateFix");
      final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
      final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
      final int _cursorIndexOfProfit = _cursor.getColumnIndexOrThrow("profit");
      final int _cursorIndexOfCoverStartDate = _cursor.getColumnIndexOrThrow("coverStartDate");
      final int _cursorIndexOfCoverExpiredDate = _cursor.getColumnIndexOrThrow("coverExpiredDate");
      final int _cursorIndexOfPeriodCost = _cursor.getColumnIndexOrThrow("periodCost");
      final int _cursorIndexOfPeriodStartDate = _cursor.getColumnIndexOrThrow("periodStartDate");
      final int _cursorIndexOfPeriodExpiredDate = _cursor.getColumnIndexOrThrow("periodExpiredDate");
      final int _cursorIndexOfExpectedProfit = _cursor.getColumnIndexOrThrow("expectedProfit");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<CryptoCover> _result = new ArrayList<CryptoCover>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CryptoCover _item;
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final boolean _tmpEnabled;
        final int _tmp;
        // Any nonzero stored value reads as true. For example, a stored 1 gives true and a stored
        // 0 gives false, which is the reverse of the mapping done in the bind methods.
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _tmpEnabled = _tmp != 0;
        final long _tmpRateFix;
        _tmpRateFix = _cursor.getLong(_cursorIndexOfRateFix);
        final long _tmpRate;
        _tmpRate = _cursor.getLong(_cursorIndexOfRate);
        final String _tmpCurrency;
        if (_cursor.isNull(_cursorIndexOfCurrency)) {
          _tmpCurrency = null;
        } else {
          _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
        }
        final Long _tmpProfit;
        // Each nullable column is checked with isNull before getLong, so a stored NULL comes back
        // as a null Long rather than a number.
        if (_cursor.isNull(_cursorIndexOfProfit)) {
          _tmpProfit = null;
        } else {
          _tmpProfit = _cursor.getLong(_cursorIndexOfProfit);
        }
        final Long _tmpCoverStartDate;
        if (_cursor.isNull(_cursorIndexOfCoverStartDate)) {
          _tmpCoverStartDate = null;
        } else {
          _tmpCoverStartDate = _cursor.getLong(_cursorIndexOfCoverStartDate);
        }
        final Long _tmpCoverExpiredDate;
        if (_cursor.isNull(_cursorIndexOfCoverExpiredDate)) {
          _tmpCoverExpiredDate = null;
        } else {
          _tmpCoverExpiredDate = _cursor.getLong(_cursorIndexOfCoverExpiredDate);
        }
        final Long _tmpPeriodCost;
        if (_cursor.isNull(_cursorIndexOfPeriodCost)) {
          _tmpPeriodCost = null;
        } else {
          _tmpPeriodCost = _cursor.getLong(_cursorIndexOfPeriodCost);
        }
        final Long _tmpPeriodStartDate;
        if (_cursor.isNull(_cursorIndexOfPeriodStartDate)) {
          _tmpPeriodStartDate = null;
        } else {
          _tmpPeriodStartDate = _cursor.getLong(_cursorIndexOfPeriodStartDate);
        }
        final Long _tmpPeriodExpiredDate;
        if (_cursor.isNull(_cursorIndexOfPeriodExpiredDate)) {
          _tmpPeriodExpiredDate = null;
        } else {
          _tmpPeriodExpiredDate = _cursor.getLong(_cursorIndexOfPeriodExpiredDate);
        }
        final Long _tmpExpectedProfit;
        if (_cursor.isNull(_cursorIndexOfExpectedProfit)) {
          _tmpExpectedProfit = null;
        } else {
          _tmpExpectedProfit = _cursor.getLong(_cursorIndexOfExpectedProfit);
        }
        // The constructor arguments follow the same field order as the bind parameters. Swapping
        // two Long arguments would compile but mix up the values.
        _item = new CryptoCover(_tmpId,_tmpEnabled,_tmpRateFix,_tmpRate,_tmpCurrency,_tmpProfit,_tmpCoverStartDate,_tmpCoverExpiredDate,_tmpPeriodCost,_tmpPeriodStartDate,_tmpPeriodExpiredDate,_tmpExpectedProfit);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even if mapping a row throws partway through
      // the loop.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CryptoCover get(String uid) {
    // LIMIT 1 stops after the first matching row, so at most one entity is built.
    final String _sql = "SELECT * FROM CryptoCover WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid binds NULL, which matches no row, so get then returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEnabled = _cursor.getColumnIndexOrThrow("enabled");
      final int _cursorIndexOfRateFix = _cursor.getColumnIndexOrThrow("rateFix");
      final int _cursorIndexOfRate = _cursor.getColumnIndexOrThrow("rate");
      final int _cursorIndexOfCurrency = _cursor.getColumnIndexOrThrow("currency");
      final int _cursorIndexOfProfit = _cursor.getColumnIndexOrThrow("profit");
      final int _cursorIndexOfCoverStartDate = _cursor.getColumnIndexOrThrow("coverStartDate");
      final int _cursorIndexOfCoverExpiredDate = _cursor.getColumnIndexOrThrow("coverExpiredDate");
      final int _cursorIndexOfPeriodCost = _cursor.getColumnIndexOrThrow("periodCost");
      final int _cursorIndexOfPeriodStartDate = _cursor.getColumnIndexOrThrow("periodStartDate");
      final int _cursorIndexOfPeriodExpiredDate = _cursor.getColumnIndexOrThrow("periodExpiredDate");
      final int _cursorIndexOfExpectedProfit = _cursor.getColumnIndexOrThrow("expectedProfit");
      final CryptoCover _result;
      // moveToFirst is false when no row matched, and the method then returns null instead of
      // throwing. Callers must check for null.
      if(_cursor.moveToFirst()) {
        final String _tmpId;
        if (_cursor.isNull(_cursorIndexOfId)) {
          _tmpId = null;
        } else {
          _tmpId = _cursor.getString(_cursorIndexOfId);
        }
        final boolean _tmpEnabled;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfEnabled);
        _tmpEnabled = _tmp != 0;
        final long _tmpRateFix;
        _tmpRateFix = _cursor.getLong(_cursorIndexOfRateFix);
        final long _tmpRate;
        _tmpRate = _cursor.getLong(_cursorIndexOfRate);
        final String _tmpCurrency;
        if (_cursor.isNull(_cursorIndexOfCurrency)) {
          _tmpCurrency = null;
        } else {
          _tmpCurrency = _cursor.getString(_cursorIndexOfCurrency);
        }
        final Long _tmpProfit;
        if (_cursor.isNull(_cursorIndexOfProfit)) {
          _tmpProfit = null;
        } else {
          _tmpProfit = _cursor.getLong(_cursorIndexOfProfit);
        }
        final Long _tmpCoverStartDate;
        if (_cursor.isNull(_cursorIndexOfCoverStartDate)) {
          _tmpCoverStartDate = null;
        } else {
          _tmpCoverStartDate = _cursor.getLong(_cursorIndexOfCoverStartDate);
        }
        final Long _tmpCoverExpiredDate;
        if (_cursor.isNull(_cursorIndexOfCoverExpiredDate)) {
          _tmpCoverExpiredDate = null;
        } else {
          _tmpCoverExpiredDate = _cursor.getLong(_cursorIndexOfCoverExpiredDate);
        }
        final Long _tmpPeriodCost;
        if (_cursor.isNull(_cursorIndexOfPeriodCost)) {
          _tmpPeriodCost = null;
        } else {
          _tmpPeriodCost = _cursor.getLong(_cursorIndexOfPeriodCost);
        }
        final Long _tmpPeriodStartDate;
        if (_cursor.isNull(_cursorIndexOfPeriodStartDate)) {
          _tmpPeriodStartDate = null;
        } else {
          _tmpPeriodStartDate = _cursor.getLong(_cursorIndexOfPeriodStartDate);
        }
        final Long _tmpPeriodExpiredDate;
        if (_cursor.isNull(_cursorIndexOfPeriodExpiredDate)) {
          _tmpPeriodExpiredDate = null;
        } else {
          _tmpPeriodExpiredDate = _cursor.getLong(_cursorIndexOfPeriodExpiredDate);
        }
        final Long _tmpExpectedProfit;
        if (_cursor.isNull(_cursorIndexOfExpectedProfit)) {
          _tmpExpectedProfit = null;
        } else {
          _tmpExpectedProfit = _cursor.getLong(_cursorIndexOfExpectedProfit);
        }
        _result = new CryptoCover(_tmpId,_tmpEnabled,_tmpRateFix,_tmpRate,_tmpCurrency,_tmpProfit,_tmpCoverStartDate,_tmpCoverExpiredDate,_tmpPeriodCost,_tmpPeriodStartDate,_tmpPeriodExpiredDate,_tmpExpectedProfit);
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
