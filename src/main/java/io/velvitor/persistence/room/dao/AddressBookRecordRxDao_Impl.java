/*
 * Maps AddressBookRecord objects to rows of the AddressBookRecord table and back. Three statement
 * adapters built in the constructor bind a record's seven fields for insert, delete and update,
 * and each write runs in its own transaction. The three reads bind their argument into a pooled
 * query and give RxRoom a Callable that reruns whenever the table changes. Each run opens a
 * cursor, builds records with the same column mapping and closes the cursor. A pooled query goes
 * back to its pool only when its Callable is finalized.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import android.database.Cursor;

import io.reactivex.Flowable;
import io.velvitor.persistence.room.entity.AddressBookRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The adapters are held as raw EntityInsertionAdapter and EntityDeletionOrUpdateAdapter types, so
 * calls on them would raise unchecked warnings that this annotation hides.
 */
@SuppressWarnings("unchecked")
public class AddressBookRecordRxDao_Impl implements AddressBookRecordRxDao {
  /**
   * Used for every statement and transaction. The reads also pass it to RxRoom, which watches the
   * table for changes.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfAddressBookRecord;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAddressBookRecord;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAddressBookRecord;
  /**
   * Each adapter supplies its SQL through createQuery and fills the placeholders in bind. The
   * adapters are built once here and reused by every write.
   */
  public AddressBookRecordRxDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAddressBookRecord = new EntityInsertionAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE: a row that clashes with the new one on a uniqueness constraint is replaced
        // instead of making the insert fail.
        return "INSERT OR REPLACE INTO `AddressBookRecord`(`uid`,`chatUid`,`nick`,`secure`,`secret`,`lastChangeTime`,`isChannel`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        // Placeholders are numbered from 1 in column order. Null strings are bound as SQL NULL
        // rather than passed to bindString.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getChatUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNick());
        }
        final int _tmp;
        // Booleans are stored as integers, with true bound as 1 and false as 0. The reads turn any
        // nonzero value back into true.
        _tmp = value.getSecure() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getSecret() == null) {
          stmt.bindNull(5);
        } else {
          // The secret is stored as a blob, or NULL when absent.
          stmt.bindBlob(5, value.getSecret());
        }
        // lastChangeTime is a primitive long, so it is bound as a number and never as NULL.
        stmt.bindLong(6, value.getLastChangeTime());
        final int _tmp_1;
        _tmp_1 = value.isChannel() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
      }
    };
    this.__deletionAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        // Only the uid selects the row, and the record's other fields are ignored. A uid that
        // matches no row deletes nothing.
        return "DELETE FROM `AddressBookRecord` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT: a constraint violation undoes this statement and throws. update() then skips
        // setTransactionSuccessful, so the transaction is rolled back.
        return "UPDATE OR ABORT `AddressBookRecord` SET `uid` = ?,`chatUid` = ?,`nick` = ?,`secure` = ?,`secret` = ?,`lastChangeTime` = ?,`isChannel` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getChatUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getNick());
        }
        final int _tmp;
        _tmp = value.getSecure() ? 1 : 0;
        stmt.bindLong(4, _tmp);
        if (value.getSecret() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getSecret());
        }
        stmt.bindLong(6, value.getLastChangeTime());
        final int _tmp_1;
        _tmp_1 = value.isChannel() ? 1 : 0;
        stmt.bindLong(7, _tmp_1);
        // Placeholder 8 is the WHERE uid, taken from the same getter as placeholder 1. The row is
        // found by the record's own uid, and a uid with no row updates nothing.
        if (value.getUid() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(AddressBookRecord item) {
    // If the adapter throws, setTransactionSuccessful is skipped, and endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAddressBookRecord.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(AddressBookRecord item) {
    __db.beginTransaction();
    try {
      __deletionAdapterOfAddressBookRecord.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(AddressBookRecord item) {
    __db.beginTransaction();
    try {
      __updateAdapterOfAddressBookRecord.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<AddressBookRecord> read(String uid) {
    final String _sql = "SELECT * FROM AddressBookRecord WHERE uid = ?";
    // Each call takes its own pooled query with one argument. A null uid binds NULL, and in SQL
    // uid = NULL matches no row.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    // RxRoom reruns this Callable whenever the AddressBookRecord table is invalidated. Subscribers
    // therefore get the record again after any insert, update or delete on that table.
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<AddressBookRecord>() {
      @Override
      public AddressBookRecord call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Columns are looked up by name, and a result missing one of them throws
          // IllegalArgumentException.
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
          final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
          final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
          final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
          final int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
          final AddressBookRecord _result;
          // Only the first row is mapped. With no matching row, the Callable returns null.
          if(_cursor.moveToFirst()) {
            final String _tmpUid;
            _tmpUid = _cursor.getString(_cursorIndexOfUid);
            final String _tmpChatUid;
            _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
            final String _tmpNick;
            _tmpNick = _cursor.getString(_cursorIndexOfNick);
            final boolean _tmpSecure;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecure);
            _tmpSecure = _tmp != 0;
            final byte[] _tmpSecret;
            _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
            final long _tmpLastChangeTime;
            _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
            final boolean _tmpIsChannel;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsChannel);
            _tmpIsChannel = _tmp_1 != 0;
            _result = new AddressBookRecord(_tmpUid,_tmpChatUid,_tmpNick,_tmpSecure,_tmpSecret,_tmpLastChangeTime,_tmpIsChannel);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every rerun reuses the same pooled statement, so it returns to the pool only when this
      // Callable is garbage-collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<AddressBookRecord> findByChatUid(String uid) {
    // If several rows share a chatUid, only the first one the cursor returns is mapped, and
    // without ORDER BY SQL fixes no order.
    final String _sql = "SELECT * FROM AddressBookRecord WHERE chatUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<AddressBookRecord>() {
      @Override
      public AddressBookRecord call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
          final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
          final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
          final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
          final int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
          final AddressBookRecord _result;
          if(_cursor.moveToFirst()) {
            final String _tmpUid;
            _tmpUid = _cursor.getString(_cursorIndexOfUid);
            final String _tmpChatUid;
            _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
            final String _tmpNick;
            _tmpNick = _cursor.getString(_cursorIndexOfNick);
            final boolean _tmpSecure;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecure);
            _tmpSecure = _tmp != 0;
            final byte[] _tmpSecret;
            _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
            final long _tmpLastChangeTime;
            _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
            final boolean _tmpIsChannel;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsChannel);
            _tmpIsChannel = _tmp_1 != 0;
            _result = new AddressBookRecord(_tmpUid,_tmpChatUid,_tmpNick,_tmpSecure,_tmpSecret,_tmpLastChangeTime,_tmpIsChannel);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<AddressBookRecord>> getAll() {
    final String _sql = "SELECT * FROM AddressBookRecord";
    // The query has no placeholders, so it is acquired with zero arguments.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return RxRoom.createFlowable(__db, new String[]{"AddressBookRecord"}, new Callable<List<AddressBookRecord>>() {
      @Override
      public List<AddressBookRecord> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
          final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
          final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
          final int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
          final int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
          final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
          final int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
          // The list is sized from the row count. An empty table yields an empty list, not null.
          final List<AddressBookRecord> _result = new ArrayList<AddressBookRecord>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row once, the first
          // included.
          while(_cursor.moveToNext()) {
            final AddressBookRecord _item;
            final String _tmpUid;
            _tmpUid = _cursor.getString(_cursorIndexOfUid);
            final String _tmpChatUid;
            _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
            final String _tmpNick;
            _tmpNick = _cursor.getString(_cursorIndexOfNick);
            final boolean _tmpSecure;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfSecure);
            _tmpSecure = _tmp != 0;
            final byte[] _tmpSecret;
            _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
            final long _tmpLastChangeTime;
            _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
            final boolean _tmpIsChannel;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsChannel);
            _tmpIsChannel = _tmp_1 != 0;
            _item = new AddressBookRecord(_tmpUid,_tmpChatUid,_tmpNick,_tmpSecure,_tmpSecret,_tmpLastChangeTime,_tmpIsChannel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
