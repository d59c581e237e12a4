/*
 * Moves AddressBookRecord objects to and from the AddressBookRecord table of a Room database. The
 * constructor builds three statement adapters once: insert-or-replace, delete by uid and update by
 * uid. Each write method runs its adapter inside its own transaction on the shared RoomDatabase.
 * Each read binds at most one argument, queries through the same database, finds column positions
 * by name and rebuilds records with the seven-argument constructor. The cursor is closed and the
 * pooled query released in a finally block. Booleans are stored as 0 or 1 integers, the secret as
 * a blob, and null strings or blobs as SQL NULL.
 */
package io.velvitor.persistence.room.dao;

import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import android.database.Cursor;

import io.velvitor.persistence.room.entity.AddressBookRecord;

import java.util.ArrayList;
import java.util.List;

public class AddressBookRecordDao_Impl implements AddressBookRecordDao {
    /**
     * Every method goes through this handle, and all three adapters are bound to it, so they share
     * its connection and its transactions.
     */
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfAddressBookRecord;
    private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAddressBookRecord;
    private final EntityDeletionOrUpdateAdapter __updateAdapterOfAddressBookRecord;

    public AddressBookRecordDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means a new row that clashes with an existing row on a unique or key
        // column deletes the old row instead of failing, so insert also works as an upsert.
        this.__insertionAdapterOfAddressBookRecord = new EntityInsertionAdapter<AddressBookRecord>(__db) {
            public String createQuery() {
                return "INSERT OR REPLACE INTO `AddressBookRecord`(`uid`,`chatUid`,`nick`,`secure`,`secret`,`lastChangeTime`,`isChannel`) VALUES (?,?,?,?,?,?,?)";
            }

            // Parameter positions 1 to 7 must follow the column list in createQuery; if a column
            // is added or reordered, both places must change together.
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

                // secure is stored as 1 or 0, and the readers test getInt != 0, so any nonzero
                // value stored by other code also reads back as true.
                stmt.bindLong(4, (long) (value.getSecure() ? 1 : 0));
                if (value.getSecret() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindBlob(5, value.getSecret());
                }

                // lastChangeTime and isChannel get no null branch and are always bound as
                // integers.
                stmt.bindLong(6, value.getLastChangeTime());
                stmt.bindLong(7, value.isChannel() ? 1L : 0L);
            }
        };
        // Deletion matches on uid alone; every other field of the passed record is ignored.
        this.__deletionAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
            public String createQuery() {
                return "DELETE FROM `AddressBookRecord` WHERE `uid` = ?";
            }

            public void bind(SupportSQLiteStatement stmt, AddressBookRecord value) {
                // A null uid binds NULL, and in SQL uid = NULL is never true, so such a delete
                // removes no rows.
                if (value.getUid() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getUid());
                }

            }
        };
        // Seven SET parameters come first and the WHERE uid is parameter 8. Because uid is both
        // set and matched from the same getter, this path cannot change a row's uid. OR ABORT
        // undoes the statement if a constraint fails.
        this.__updateAdapterOfAddressBookRecord = new EntityDeletionOrUpdateAdapter<AddressBookRecord>(__db) {
            public String createQuery() {
                return "UPDATE OR ABORT `AddressBookRecord` SET `uid` = ?,`chatUid` = ?,`nick` = ?,`secure` = ?,`secret` = ?,`lastChangeTime` = ?,`isChannel` = ? WHERE `uid` = ?";
            }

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

                stmt.bindLong(4, (long) (value.getSecure() ? 1 : 0));
                if (value.getSecret() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindBlob(5, value.getSecret());
                }

                stmt.bindLong(6, value.getLastChangeTime());
                stmt.bindLong(7, value.isChannel() ? 1L : 0L);
                // This repeats parameter 1 for the WHERE clause; with a null uid it matches no row
                // and the update changes nothing.
                if (value.getUid() == null) {
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getUid());
                }

            }
        };
    }

    /**
     * setTransactionSuccessful runs only if the adapter call returns normally. If insert throws,
     * endTransaction in finally closes the transaction without that mark and the write is rolled
     * back.
     */
    public void insert(AddressBookRecord record) {
        this.__db.beginTransaction();

        try {
            this.__insertionAdapterOfAddressBookRecord.insert(record);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void delete(AddressBookRecord record) {
        this.__db.beginTransaction();

        try {
            // handle returns the number of affected rows, which is discarded here, so deleting a
            // record that is not stored raises no error.
            this.__deletionAdapterOfAddressBookRecord.handle(record);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void update(AddressBookRecord record) {
        this.__db.beginTransaction();

        try {
            // As with delete, an update whose uid matches no row ends silently with zero rows
            // changed.
            this.__updateAdapterOfAddressBookRecord.handle(record);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    /**
     * Returns the row whose uid matches, or null when there is none; LIMIT 1 stops after the first
     * match.
     */
    public AddressBookRecord read(String uid) {
        String _sql = "SELECT * FROM AddressBookRecord WHERE uid = ? LIMIT 1";
        // acquire takes a query object from Room's pool with one argument slot; the release in
        // finally hands it back, and it must not be used afterwards.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        if (uid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uid);
        }

        Cursor _cursor = this.__db.query(_statement);

        try {
            // Positions are looked up by name, so the column order of SELECT * does not matter.
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from
            // the table.
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
            int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
            int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
            int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
            int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
            int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
            AddressBookRecord _result;
            // moveToFirst returns false on an empty cursor, which is the path that yields null.
            if (_cursor.moveToFirst()) {
                String _tmpUid = _cursor.getString(_cursorIndexOfUid);
                String _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
                String _tmpNick = _cursor.getString(_cursorIndexOfNick);
                boolean _tmpSecure = _cursor.getInt(_cursorIndexOfSecure) != 0;
                // getBlob returns null for a NULL column, so a record stored without a secret
                // comes back with a null secret.
                byte[] _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
                long _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
                boolean _tmpIsChannel = _cursor.getInt(_cursorIndexOfIsChannel) != 0;
                _result = new AddressBookRecord(_tmpUid, _tmpChatUid, _tmpNick, _tmpSecure, _tmpSecret, _tmpLastChangeTime, _tmpIsChannel);
            } else {
                _result = null;
            }

            return _result;
        } finally {
            // The cursor is closed before the statement is released, and both happen even when
            // reading a column throws.
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Returns every row in whatever order SQLite yields, since there is no ORDER BY. An empty
     * table gives an empty list, never null.
     */
    public List<AddressBookRecord> getAll() {
        String _sql = "SELECT * FROM AddressBookRecord";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        Cursor _cursor = this.__db.query(_statement);

        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
            int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
            int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
            int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
            int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
            int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
            // Sizing the list to the cursor's row count up front avoids regrowing it while rows
            // are added.
            List<AddressBookRecord> _result = new ArrayList<>(_cursor.getCount());

            // A fresh cursor sits before the first row, so moveToNext both advances and reports
            // when the rows run out. With zero rows the loop body never runs.
            while (_cursor.moveToNext()) {
                String _tmpUid = _cursor.getString(_cursorIndexOfUid);
                String _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
                String _tmpNick = _cursor.getString(_cursorIndexOfNick);
                boolean _tmpSecure = _cursor.getInt(_cursorIndexOfSecure) != 0;
                byte[] _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
                long _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
                boolean _tmpIsChannel = _cursor.getInt(_cursorIndexOfIsChannel) != 0;
                AddressBookRecord _item = new AddressBookRecord(_tmpUid, _tmpChatUid, _tmpNick, _tmpSecure, _tmpSecret, _tmpLastChangeTime, _tmpIsChannel);
                _result.add(_item);
            }

            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Looks up by chatUid instead of uid. If several rows share a chatUid, LIMIT 1 without ORDER
     * BY returns one of them, and which one is not specified.
     */
    public AddressBookRecord findByChatUid(String chatUid) {
        String _sql = "SELECT * FROM AddressBookRecord WHERE chatUid = ? LIMIT 1";
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null chatUid binds NULL, and chatUid = NULL matches nothing, so the method returns
        // null even if stored rows have a null chatUid.
        if (chatUid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, chatUid);
        }

        Cursor _cursor = this.__db.query(_statement);

        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfChatUid = _cursor.getColumnIndexOrThrow("chatUid");
            int _cursorIndexOfNick = _cursor.getColumnIndexOrThrow("nick");
            int _cursorIndexOfSecure = _cursor.getColumnIndexOrThrow("secure");
            int _cursorIndexOfSecret = _cursor.getColumnIndexOrThrow("secret");
            int _cursorIndexOfLastChangeTime = _cursor.getColumnIndexOrThrow("lastChangeTime");
            int _cursorIndexOfIsChannel = _cursor.getColumnIndexOrThrow("isChannel");
            AddressBookRecord _result;
            if (_cursor.moveToFirst()) {
                String _tmpUid = _cursor.getString(_cursorIndexOfUid);
                String _tmpChatUid = _cursor.getString(_cursorIndexOfChatUid);
                String _tmpNick = _cursor.getString(_cursorIndexOfNick);
                boolean _tmpSecure = _cursor.getInt(_cursorIndexOfSecure) != 0;
                byte[] _tmpSecret = _cursor.getBlob(_cursorIndexOfSecret);
                long _tmpLastChangeTime = _cursor.getLong(_cursorIndexOfLastChangeTime);
                boolean _tmpIsChannel = _cursor.getInt(_cursorIndexOfIsChannel) != 0;
                _result = new AddressBookRecord(_tmpUid, _tmpChatUid, _tmpNick, _tmpSecure, _tmpSecret, _tmpLastChangeTime, _tmpIsChannel);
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
