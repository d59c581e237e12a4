/*
 * Stores ChannelSecretRecord rows, each a numeric id, a userId, a secret held as a byte array, and
 * a time, through a RoomDatabase. Three statement adapters built in the constructor back insert,
 * delete and update, each run in its own transaction, with delete and update matching by id.
 * getAll returns every row for one userId as a list that is empty, not null, when none match.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.ChannelSecretRecord;

import java.util.ArrayList;
import java.util.List;

public class ChannelSecretRecordDao_Impl implements ChannelSecretRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfChannelSecretRecord;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfChannelSecretRecord;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfChannelSecretRecord;

  public ChannelSecretRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfChannelSecretRecord = new EntityInsertionAdapter<ChannelSecretRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL so the database picks the key; any other id is
        // inserted as given, and with OR ABORT a clash on an existing key throws and the
        // transaction rolls back.
        return "INSERT OR ABORT INTO `ChannelSecretRecord`(`id`,`userId`,`secret`,`time`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelSecretRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getSecret() == null) {
          stmt.bindNull(3);
        } else {
          // The secret is stored as a blob; a null array becomes SQL NULL.
          stmt.bindBlob(3, value.getSecret());
        }
        stmt.bindLong(4, value.getTime());
      }
    };
    this.__deletionAdapterOfChannelSecretRecord = new EntityDeletionOrUpdateAdapter<ChannelSecretRecord>(__db) {
      @Override
      public String createQuery() {
        // Only the id is compared, so a record still holding 0 after insert deletes nothing unless
        // a row with id 0 exists.
        return "DELETE FROM `ChannelSecretRecord` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelSecretRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfChannelSecretRecord = new EntityDeletionOrUpdateAdapter<ChannelSecretRecord>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `ChannelSecretRecord` SET `id` = ?,`userId` = ?,`secret` = ?,`time` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ChannelSecretRecord value) {
        stmt.bindLong(1, value.getId());
        if (value.getUserId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getUserId());
        }
        if (value.getSecret() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getSecret());
        }
        stmt.bindLong(4, value.getTime());
        // Position 5 is the WHERE key and repeats the id from position 1, so the id itself never
        // changes through update.
        stmt.bindLong(5, value.getId());
      }
    };
  }

  @Override
  public void insert(ChannelSecretRecord channelSecretRecord) {
    __db.beginTransaction();
    try {
      // The key the database chose is neither returned nor written back, so a record inserted with
      // id 0 still holds 0 here; reading it back through getAll gives the stored id.
      __insertionAdapterOfChannelSecretRecord.insert(channelSecretRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(ChannelSecretRecord channelSecretRecord) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfChannelSecretRecord.handle(channelSecretRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(ChannelSecretRecord channelSecretRecord) {
    __db.beginTransaction();
    try {
      __updateAdapterOfChannelSecretRecord.handle(channelSecretRecord);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ChannelSecretRecord> getAll(String userId) {
    final String _sql = "SELECT * FROM ChannelSecretRecord WHERE userId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null userId binds NULL, which userId = ? never matches, so the result is an empty list.
    if (userId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, userId);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("userId");
      final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      // getCount only presizes the list; the loop below starts before the first row, and
      // moveToNext visits each row once, building a fresh record through its setters.
      final List<ChannelSecretRecord> _result = new ArrayList<ChannelSecretRecord>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ChannelSecretRecord  _item;
        _item = new ChannelSecretRecord();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final String _tmpUserId;
        _tmpUserId = _cursor.getString(_cursorIndexOfUserId);
        _item.setUserId(_tmpUserId);
        final byte[] _tmpSecret;
        // getBlob returns null for a NULL column, so a secret stored as null comes back as null.
        _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
        _item.setSecret(_tmpSecret);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        _item.setTime(_tmpTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
