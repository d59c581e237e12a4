/*
 * Implements UserProfileDao on the UserProfile table with three statement adapters and two cursor
 * queries. The constructor builds the adapters once, and each binds a profile's fields to its SQL
 * placeholders in column order. Each write method opens a transaction on the shared RoomDatabase
 * and passes the entity to one adapter. It commits only if the adapter returns without throwing.
 * getAll and read borrow a pooled RoomSQLiteQuery and map each cursor row to a new UserProfile by
 * column index, and they close the cursor and release the query on every path.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.UserProfile;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class UserProfileDao_Impl implements UserProfileDao {
  /**
   * Every adapter and query below works through this one database, using its transactions and its
   * query method.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfUserProfile;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfUserProfile;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfUserProfile;
  public UserProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfUserProfile = new EntityInsertionAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, inserting a profile whose uid already exists deletes the old row and
        // writes the new one, so the insert does not fail.
        return "INSERT OR REPLACE INTO `UserProfile`(`uid`,`nick`,`avatar`,`lastChangeTime`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        // Placeholder indexes start at 1 and follow the INSERT column list. A null string or blob
        // is bound as SQL NULL, so bindString and bindBlob only ever get non-null values.
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getAvatar());
        }
        // lastChangeTime is read as a primitive long, so it needs no null branch.
        stmt.bindLong(4, value.getLastChangeTime());
      }
    };
    this.__deletionAdapterOfUserProfile = new EntityDeletionOrUpdateAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        // The delete matches rows by uid alone, so the other fields of the passed profile have no
        // effect on it.
        return "DELETE FROM `UserProfile` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfUserProfile = new EntityDeletionOrUpdateAdapter<UserProfile>(__db) {
      @Override
      public String createQuery() {
        // uid appears in both SET and WHERE. Binding the same value to both leaves the key
        // unchanged. A uid with no row updates nothing and raises no error.
        return "UPDATE OR ABORT `UserProfile` SET `uid` = ?,`nick` = ?,`avatar` = ?,`lastChangeTime` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UserProfile value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
        if (value.getNick() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getNick());
        }
        if (value.getAvatar() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getAvatar());
        }
        stmt.bindLong(4, value.getLastChangeTime());
        // Placeholder 5 fills the WHERE clause and is bound from the same getter as placeholder 1,
        // so the update targets the row whose uid the entity carries.
        if (value.getUid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(UserProfile item) {
    // If the adapter throws, setTransactionSuccessful is skipped and the endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfUserProfile.insert(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(UserProfile item) {
    __db.beginTransaction();
    try {
      // handle returns the number of affected rows, but that count is dropped here, so deleting a
      // profile that is not stored passes silently.
      __deletionAdapterOfUserProfile.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(UserProfile item) {
    __db.beginTransaction();
    try {
      // The same pattern as insert and delete: the update commits only when handle returns
      // normally.
      __updateAdapterOfUserProfile.handle(item);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<UserProfile> getAll() {
    final String _sql = "SELECT * FROM UserProfile";
    // The 0 tells acquire that there are no arguments to bind. The query object comes from a pool
    // and must be released, which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if a column is missing from the result set.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
      // The list is presized to the row count. An empty table gives an empty list, not null.
      final List<UserProfile> _result = new ArrayList<UserProfile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final UserProfile _item;
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        final byte[] _tmpAvatar;
        _tmpAvatar = _cursor.getBlob(_cursorIndexOfAvatar);
        final long _tmpLastChangeTime;
        _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
        _item = new UserProfile(_tmpUid,_tmpNick,_tmpAvatar,_tmpLastChangeTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // This runs on both the return path and the exception path, so neither the cursor nor the
      // pooled query is left open.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public UserProfile read(String uid) {
    // uid is the table's primary key, so together with LIMIT 1 this returns at most one row.
    final String _sql = "SELECT * FROM UserProfile WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uid is bound as SQL NULL. Because uid = NULL is never true in SQL, such a call finds
    // no row and returns null.
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
      final UserProfile _result;
      // moveToFirst is false when no row matched, so a missing profile gives null instead of an
      // exception.
      if(_cursor.moveToFirst()) {
        final String _tmpUid;
        _tmpUid = _cursor.getString(_cursorIndexOfUid);
        final String _tmpNick;
        _tmpNick = _cursor.getString(_cursorIndexOfNick);
        final byte[] _tmpAvatar;
        _tmpAvatar = _cursor.getBlob(_cursorIndexOfAvatar);
        final long _tmpLastChangeTime;
        _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
        _result = new UserProfile(_tmpUid,_tmpNick,_tmpAvatar,_tmpLastChangeTime);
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
