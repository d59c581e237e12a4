/*
 * Stores and reads CachedProduct rows (productId, type, price) through Room. The constructor
 * builds four reusable pieces: an insert adapter, delete and update adapters keyed on productId,
 * and a shared delete-by-type statement. Every write method runs one of these inside its own
 * transaction, so a failure rolls back and the exception propagates. The read methods run a pooled
 * RoomSQLiteQuery, copy each cursor row into a new CachedProduct, and release the cursor and the
 * query in finally. String fields bind as SQL NULL when they are null.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.CachedProduct;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class CachedProductDao_Impl implements CachedProductDao {
  /**
   * Shared by every adapter and statement built in the constructor and by every method below, so
   * all of them work against the same database and its transactions.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfCachedProduct;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCachedProduct;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCachedProduct;
  private final SharedSQLiteStatement __preparedStmtOfClear;
  public CachedProductDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedProduct = new EntityInsertionAdapter<CachedProduct>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE means that a row conflicting with a unique or primary key is deleted
        // and this one is written instead. If productId is that key, inserting (p1, b, 500) over
        // (p1, a, 300) leaves the single row (p1, b, 500).
        return "INSERT OR REPLACE INTO `CachedProduct`(`productId`,`type`,`price`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedProduct value) {
        // Indexes 1 to 3 follow the column order in the INSERT text. A null productId or type is
        // bound as SQL NULL instead of going through bindString.
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        stmt.bindLong(3, value.getPrice());
      }
    };
    this.__deletionAdapterOfCachedProduct = new EntityDeletionOrUpdateAdapter<CachedProduct>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by productId alone, so type and price of the passed object play no part
        // in which row is removed.
        return "DELETE FROM `CachedProduct` WHERE `productId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedProduct value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
      }
    };
    this.__updateAdapterOfCachedProduct = new EntityDeletionOrUpdateAdapter<CachedProduct>(__db) {
      @Override
      public String createQuery() {
        // productId is bound both in SET (index 1) and in WHERE (index 4) from the same getter. An
        // update therefore rewrites type and price of the row with that id but cannot move it to a
        // new id. OR ABORT makes a constraint violation throw and undo this statement. When no row
        // matches, zero rows change and no error is raised.
        return "UPDATE OR ABORT `CachedProduct` SET `productId` = ?,`type` = ?,`price` = ? WHERE `productId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedProduct value) {
        if (value.getProductId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getProductId());
        }
        if (value.getType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getType());
        }
        stmt.bindLong(3, value.getPrice());
        if (value.getProductId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getProductId());
        }
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The match uses SQL equality on type, so a bound NULL matches no row and clear(null)
        // deletes nothing.
        final String _query = "DELETE FROM CachedProduct WHERE type = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(CachedProduct item) {
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction rolls the
    // insert back before the exception propagates.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachedProduct.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CachedProduct item) {
    __db.beginTransaction();
    try {
      // handle binds the item's productId and runs the DELETE. An item with no stored row changes
      // nothing.
      __deletionAdapterOfCachedProduct.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CachedProduct item) {
    __db.beginTransaction();
    try {
      __updateAdapterOfCachedProduct.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear(String type) {
    // The compiled statement is shared. acquire takes it for this call, and the finally block
    // hands it back after the transaction ends, even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (type == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, type);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public List<CachedProduct> getAll() {
    final String _sql = "SELECT * FROM CachedProduct";
    // The SQL has no placeholders, hence zero arguments. The pooled query object has to be
    // released, which the finally block does after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up once, by name rather than position. A missing column throws
      // before any row is read.
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("productId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
      // The list is presized to the row count. An empty table yields an empty list, never null.
      final List<CachedProduct> _result = new ArrayList<CachedProduct>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CachedProduct _item;
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpPrice;
        _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
        _item = new CachedProduct(_tmpProductId,_tmpType,_tmpPrice);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public CachedProduct read(String productId) {
    // A null productId is bound as NULL, which equality never matches, so read(null) returns null.
    final String _sql = "SELECT * FROM CachedProduct WHERE productId = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (productId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, productId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("productId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
      final CachedProduct _result;
      // moveToFirst is false when no row matched, so the result is null rather than an exception.
      if(_cursor.moveToFirst()) {
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpPrice;
        _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
        _result = new CachedProduct(_tmpProductId,_tmpType,_tmpPrice);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<CachedProduct> getAll(String type) {
    // Uses the same row mapping as getAll() but filtered by type. As with clear, a null type
    // matches no rows and gives an empty list.
    final String _sql = "SELECT * FROM CachedProduct WHERE type = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (type == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, type);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfProductId = _cursor.getColumnIndexOrThrow("productId");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
      final List<CachedProduct> _result = new ArrayList<CachedProduct>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final CachedProduct _item;
        final String _tmpProductId;
        _tmpProductId = _cursor.getString(_cursorIndexOfProductId);
        final String _tmpType;
        _tmpType = _cursor.getString(_cursorIndexOfType);
        final long _tmpPrice;
        _tmpPrice = _cursor.getLong(_cursorIndexOfPrice);
        _item = new CachedProduct(_tmpProductId,_tmpType,_tmpPrice);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
