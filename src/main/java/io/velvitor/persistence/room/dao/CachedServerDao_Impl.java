/*
 * Reads and writes CachedServer rows, each holding a region, host, port and changeDate, through a
 * RoomDatabase. The constructor builds three statement adapters for insert, delete and update, and
 * each write method runs one of them inside its own transaction. Delete and update match rows by
 * region. Both read methods bind the region, map only the first matching row into a new
 * CachedServer, and return null when nothing matches. read also skips rows a day old or older,
 * while readTransient ignores age.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.CachedServer;

public class CachedServerDao_Impl implements CachedServerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfCachedServer;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfCachedServer;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfCachedServer;

  public CachedServerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfCachedServer = new EntityInsertionAdapter<CachedServer>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes with the new one on a unique or primary key is
        // removed first, so inserting a region that already exists overwrites it rather than
        // failing.
        return "INSERT OR REPLACE INTO `CachedServer`(`region`,`host`,`port`,`changeDate`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedServer value) {
        // Nullable strings go through bindNull, because bindString does not accept null; port and
        // changeDate are primitives and are always bound as longs.
        if (value.getRegion() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRegion());
        }
        if (value.getHost() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHost());
        }
        stmt.bindLong(3, value.getPort());
        stmt.bindLong(4, value.getChangeDate());
      }
    };
    this.__deletionAdapterOfCachedServer = new EntityDeletionOrUpdateAdapter<CachedServer>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `CachedServer` WHERE `region` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedServer value) {
        if (value.getRegion() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRegion());
        }
      }
    };
    this.__updateAdapterOfCachedServer = new EntityDeletionOrUpdateAdapter<CachedServer>(__db) {
      @Override
      public String createQuery() {
        // The fifth parameter is the WHERE key and is bound from the same region as the first, so
        // an update can never move a row to a new region; OR ABORT makes a constraint clash throw
        // and undoes this statement.
        return "UPDATE OR ABORT `CachedServer` SET `region` = ?,`host` = ?,`port` = ?,`changeDate` = ? WHERE `region` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, CachedServer value) {
        if (value.getRegion() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getRegion());
        }
        if (value.getHost() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getHost());
        }
        stmt.bindLong(3, value.getPort());
        stmt.bindLong(4, value.getChangeDate());
        if (value.getRegion() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getRegion());
        }
      }
    };
  }

  @Override
  public void insert(CachedServer cachedServer) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in the finally
    // block rolls the write back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfCachedServer.insert(cachedServer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(CachedServer cachedServer) {
    __db.beginTransaction();
    try {
      // The count of deleted rows is dropped, so deleting a region that has no row does nothing
      // and raises no error.
      __deletionAdapterOfCachedServer.handle(cachedServer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(CachedServer cachedServer) {
    __db.beginTransaction();
    try {
      __updateAdapterOfCachedServer.handle(cachedServer);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public CachedServer read(String region) {
    // changeDate is divided by 1000, so it is taken as milliseconds, and compared with the current
    // Unix time in seconds minus 86400, which is one day. Example: at now = 1,000,000 s, a
    // changeDate of 913,600,000 ms gives 913,600, which is not greater than 913,600, so a row
    // exactly one day old is treated as missing. A null region binds NULL, and region = NULL
    // matches no row.
    final String _sql = "SELECT * FROM CachedServer WHERE region = ? and changeDate/1000 > strftime('%s', CURRENT_TIMESTAMP) - 86400 LIMIT 1";
    // The query object comes from a shared pool with one argument slot and must be handed back
    // through release, which the finally block does after closing the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (region == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, region);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
      final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
      final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
      final int _cursorIndexOfChangeDate = _cursor.getColumnIndexOrThrow("changeDate");
      final CachedServer _result;
      if(_cursor.moveToFirst()) {
        final String _tmpRegion;
        _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        final String _tmpHost;
        _tmpHost = _cursor.getString(_cursorIndexOfHost);
        final int _tmpPort;
        _tmpPort = _cursor.getInt(_cursorIndexOfPort);
        final long _tmpChangeDate;
        _tmpChangeDate = _cursor.getLong(_cursorIndexOfChangeDate);
        _result = new CachedServer(_tmpRegion,_tmpHost,_tmpPort,_tmpChangeDate);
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
  public CachedServer readTransient(String region) {
    // Unlike read, this query has no age filter and no LIMIT, so a stale row is still returned,
    // and only the first row the cursor yields is mapped.
    final String _sql = "SELECT * FROM CachedServer WHERE region = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (region == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, region);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfRegion = _cursor.getColumnIndexOrThrow("region");
      final int _cursorIndexOfHost = _cursor.getColumnIndexOrThrow("host");
      final int _cursorIndexOfPort = _cursor.getColumnIndexOrThrow("port");
      final int _cursorIndexOfChangeDate = _cursor.getColumnIndexOrThrow("changeDate");
      final CachedServer _result;
      if(_cursor.moveToFirst()) {
        final String _tmpRegion;
        _tmpRegion = _cursor.getString(_cursorIndexOfRegion);
        final String _tmpHost;
        _tmpHost = _cursor.getString(_cursorIndexOfHost);
        final int _tmpPort;
        _tmpPort = _cursor.getInt(_cursorIndexOfPort);
        final long _tmpChangeDate;
        _tmpChangeDate = _cursor.getLong(_cursorIndexOfChangeDate);
        _result = new CachedServer(_tmpRegion,_tmpHost,_tmpPort,_tmpChangeDate);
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
