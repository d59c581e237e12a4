/*
 * Stores and loads GroupProfile rows through Room's RoomDatabase, keyed by uid in the delete and
 * update statements. Writes run their adapter inside a per-call transaction that commits only if
 * the adapter did not throw. Insert uses INSERT OR REPLACE, so inserting a conflicting row
 * overwrites it. Update uses OR ABORT and fails on a conflict instead. read returns the first row
 * for a uid or null, and getAll returns every row as a list, empty when the table is empty.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.GroupProfile;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class GroupProfileDao_Impl implements GroupProfileDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfGroupProfile;
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfGroupProfile;
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfGroupProfile;
  public GroupProfileDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroupProfile = new EntityInsertionAdapter<GroupProfile>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE makes SQLite delete the conflicting row and insert this one when a uniqueness
        // or key constraint clashes, so insert can serve as an upsert.
        return "INSERT OR REPLACE INTO `GroupProfile`(`uid`,`nick`,`avatar`,`lastChangeTime`,`ownerUid`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupProfile value) {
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
          // The avatar byte array is stored as a BLOB, and a null avatar becomes SQL NULL.
          stmt.bindBlob(3, value.getAvatar());
        }
        // lastChangeTime is bound without a null check and is read back as a primitive long.
        stmt.bindLong(4, value.getLastChangeTime());
        if (value.getOwnerUid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOwnerUid());
        }
      }
    };
    this.__deletionAdapterOfGroupProfile = new EntityDeletionOrUpdateAdapter<GroupProfile>(__db) {
      @Override
      public String createQuery() {
        // A null uid binds NULL and matches no row, so deleting such a profile changes nothing.
        return "DELETE FROM `GroupProfile` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupProfile value) {
        if (value.getUid() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getUid());
        }
      }
    };
    this.__updateAdapterOfGroupProfile = new EntityDeletionOrUpdateAdapter<GroupProfile>(__db) {
      @Override
      public String createQuery() {
        // The statement has six parameters: five SET values, then uid for the WHERE clause. A
        // profile with no stored row updates nothing.
        return "UPDATE OR ABORT `GroupProfile` SET `uid` = ?,`nick` = ?,`avatar` = ?,`lastChangeTime` = ?,`ownerUid` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, GroupProfile value) {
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
        if (value.getOwnerUid() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getOwnerUid());
        }
        // Parameter 6 comes from the same getter as parameter 1, so the SET clause leaves the key
        // unchanged.
        if (value.getUid() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getUid());
        }
      }
    };
  }

  @Override
  public void insert(GroupProfile groupProfile) {
    // endTransaction in finally commits only if setTransactionSuccessful was reached and rolls
    // back when insert throws.
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroupProfile.insert(groupProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(GroupProfile groupProfile) {
    __db.beginTransaction();
    try {
      // handle runs the DELETE bound to this profile's uid.
      __deletionAdapterOfGroupProfile.handle(groupProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(GroupProfile groupProfile) {
    __db.beginTransaction();
    try {
      // handle binds the six parameters and runs the UPDATE inside this transaction.
      __updateAdapterOfGroupProfile.handle(groupProfile);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public GroupProfile read(String uid) {
    // LIMIT 1 keeps at most one row, and a null uid binds NULL so nothing matches.
    final String _sql = "SELECT * FROM GroupProfile WHERE uid = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are resolved by name once, and a missing column throws here before any
      // row is read.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
      final int _cursorIndexOfOwnerUid = _cursor.getColumnIndexOrThrow("ownerUid");
      final GroupProfile _result;
      // When no row matches, moveToFirst is false and read returns null.
      if(_cursor.moveToFirst()) {
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpNick;
        if (_cursor.isNull(_cursorIndexOfNick)) {
          _tmpNick = null;
        } else {
          _tmpNick = _cursor.getString(_cursorIndexOfNick);
        }
        final byte[] _tmpAvatar;
        _tmpAvatar = _cursor.getBlob(_cursorIndexOfAvatar);
        final long _tmpLastChangeTime;
        _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
        final String _tmpOwnerUid;
        if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
          _tmpOwnerUid = null;
        } else {
          _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
        }
        // The constructor argument order must match the column order, from uid through ownerUid.
        _result = new GroupProfile(_tmpUid,_tmpNick,_tmpAvatar,_tmpLastChangeTime,_tmpOwnerUid);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released on every exit path, including
      // exceptions.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<GroupProfile> getAll() {
    final String _sql = "SELECT * FROM GroupProfile";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
      final int _cursorIndexOfAvatar = _cursor.getColumnIndexOrThrow("avatar");
      final int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
      final int _cursorIndexOfOwnerUid = _cursor.getColumnIndexOrThrow("ownerUid");
      // The list is presized to the cursor's row count, and an empty table gives an empty list.
      final List<GroupProfile> _result = new ArrayList<GroupProfile>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final GroupProfile _item;
        final String _tmpUid;
        if (_cursor.isNull(_cursorIndexOfUid)) {
          _tmpUid = null;
        } else {
          _tmpUid = _cursor.getString(_cursorIndexOfUid);
        }
        final String _tmpNick;
        if (_cursor.isNull(_cursorIndexOfNick)) {
          _tmpNick = null;
        } else {
          _tmpNick = _cursor.getString(_cursorIndexOfNick);
        }
        final byte[] _tmpAvatar;
        _tmpAvatar = _cursor.getBlob(_cursorIndexOfAvatar);
        final long _tmpLastChangeTime;
        _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
        final String _tmpOwnerUid;
        if (_cursor.isNull(_cursorIndexOfOwnerUid)) {
          _tmpOwnerUid = null;
        } else {
          _tmpOwnerUid = _cursor.getString(_cursorIndexOfOwnerUid);
        }
        // Each row becomes a new GroupProfile built the same way as in read.
        _item = new GroupProfile(_tmpUid,_tmpNick,_tmpAvatar,_tmpLastChangeTime,_tmpOwnerUid);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Releasing the query returns it to Room's pool after the cursor is closed.
      _cursor.close();
      _statement.release();
    }
  }
}
