/*
 * Saves, deletes and lists StoredMessage rows of six columns through Room. The constructor
 * prepares an insert-or-replace adapter and a shared delete-by-fbKey statement. insert and delete
 * each run inside their own transaction, so a throw rolls the write back. getAll(chatUid) runs a
 * pooled query, rebuilds each message from the cursor, and releases the cursor and the query in
 * finally.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.StoredMessage;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class MessageDao_Impl implements MessageDao {
  private final RoomDatabase __db;
  private final EntityInsertionAdapter __insertionAdapterOfStoredMessage;
  private final SharedSQLiteStatement __preparedStmtOfDelete;
  public MessageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStoredMessage = new EntityInsertionAdapter<StoredMessage>(__db) {
      @Override
      public String createQuery() {
        // On a key conflict the existing row is replaced by this one. Placeholders 1 to 6 follow
        // the column list, and bind fills them in that order. time is the only value bound without
        // a null check.
        return "INSERT OR REPLACE INTO `StoredMessage`(`fbKey`,`chatUid`,`user`,`time`,`message`,`auth`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, StoredMessage value) {
        if (value.getFbKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getFbKey());
        }
        if (value.getChatUid() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getChatUid());
        }
        if (value.getUser() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getUser());
        }
        stmt.bindLong(4, value.getTime());
        if (value.getMessage() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getMessage());
        }
        if (value.getAuth() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAuth());
        }
      }
    };
    this.__preparedStmtOfDelete = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletion is by fbKey alone. Binding NULL here matches no row, so delete(null) removes
        // nothing.
        final String _query = "DELETE FROM StoredMessage WHERE fbKey = ?";
        return _query;
      }
    };
  }

  @Override
  public void insert(StoredMessage storedMessage) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfStoredMessage.insert(storedMessage);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(String fbKey) {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it is returned even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDelete.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (fbKey == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, fbKey);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDelete.release(_stmt);
    }
  }

  @Override
  public List<StoredMessage> getAll(String chatUid) {
    // The match uses equality on chatUid. Messages stored with a NULL chatUid are never returned,
    // and getAll(null) yields an empty list.
    final String _sql = "SELECT * FROM StoredMessage WHERE chatUid = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (chatUid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, chatUid);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are resolved by name once per query. An absent column throws before
      // iteration starts.
      final int _cursorIndexOfFbKey = _cursor.getColumnIndexOrThrow("fbKey");
      final int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
      final int _cursorIndexOfUser = _cursor.getColumnIndexOrThrow("user");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfMessage = _cursor.getColumnIndexOrThrow("message");
      final int _cursorIndexOfAuth = _cursor.getColumnIndexOrThrow("auth");
      // The list is sized to the cursor's row count, and no match gives an empty list.
      final List<StoredMessage> _result = new ArrayList<StoredMessage>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final StoredMessage _item;
        final String _tmpFbKey;
        _tmpFbKey = _cursor.getString(_cursorIndexOfFbKey);
        final String _tmpChatUid;
        _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
        final String _tmpUser;
        _tmpUser = _cursor.getString(_cursorIndexOfUser);
        final long _tmpTime;
        _tmpTime = _cursor.getLong(_cursorIndexOfTime);
        final String _tmpMessage;
        _tmpMessage = _cursor.getString(_cursorIndexOfMessage);
        final String _tmpAuth;
        _tmpAuth = _cursor.getString(_cursorIndexOfAuth);
        // The constructor takes five values, so auth, though read like the others, is applied
        // afterwards with setAuth. Dropping that call would lose the stored auth value on every
        // returned message.
        _item = new StoredMessage(_tmpFbKey,_tmpChatUid,_tmpUser,_tmpTime,_tmpMessage);
        _item.setAuth(_tmpAuth);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
