/*
 * Room data-access object for the WMData table of key/value rows with an integer uid. Writes go
 * through two statement adapters, each run inside its own transaction that commits only if the
 * statement succeeds; reads look up a single row by key.
 */
package app.promo;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.Collections;
import java.util.List;

public final class WmDataDao implements DatabaseAccess {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<KeyValuePair> __insertionAdapterOfKeyValuePair;

  public final EntityDeletionOrUpdateAdapter<KeyValuePair> __updateAdapterOfKeyValuePair;

  public WmDataDao(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfKeyValuePair = new EntityInsertionAdapter<KeyValuePair>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so an entity without an assigned uid is inserted with
        // none and the table definition decides the column; OR ABORT makes a constraint conflict
        // throw.
        return "INSERT OR ABORT INTO `WMData` (`uid`,`key`,`value`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final KeyValuePair entity) {
        statement.bindLong(1, entity.uid);
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
      }
    };
    this.__updateAdapterOfKeyValuePair = new EntityDeletionOrUpdateAdapter<KeyValuePair>(__db) {
      @Override
      public String createQuery() {
        // The fourth parameter repeats the uid for the WHERE clause, so rows are matched by the
        // entity's uid.
        return "UPDATE OR ABORT `WMData` SET `uid` = ?,`key` = ?,`value` = ? WHERE `uid` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final KeyValuePair entity) {
        statement.bindLong(1, entity.uid);
        if (entity.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKey());
        }
        if (entity.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getValue());
        }
        statement.bindLong(4, entity.uid);
      }
    };
  }

  /**
   * The caller owns the returned Cursor and must close it.
   */
  @Override
  public Cursor query(final String key) {
    // SQLite table names are case-insensitive, so wmData names the same table as `WMData` in the
    // write statements.
    final String _sql = "SELECT * FROM wmData WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    return __db.query(_statement);
  }

  @Override
  public void insert(final KeyValuePair keyValuePair) {
    // Room rejects this blocking call from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfKeyValuePair.insert(keyValuePair);
      __db.setTransactionSuccessful();
    } finally {
      // Ending without setTransactionSuccessful rolls back, so a failed insert leaves nothing
      // written.
      __db.endTransaction();
    }
  }

  /**
   * Closes the cursor and releases the pooled statement in finally, whether a row is found or
   * reading throws.
   */
  @Override
  public KeyValuePair findRecord(final String key) {
    final String _sql = "SELECT * FROM wmData WHERE `key` = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (key == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, key);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfUid = CursorUtil.getColumnIndexOrThrow(_cursor, "uid");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      final KeyValuePair _result;
      // No matching row yields null; with LIMIT 1 only the first match is read.
      if (_cursor.moveToFirst()) {
        final String _tmpKey;
        if (_cursor.isNull(_cursorIndexOfKey)) {
          _tmpKey = null;
        } else {
          _tmpKey = _cursor.getString(_cursorIndexOfKey);
        }
        final String _tmpValue;
        if (_cursor.isNull(_cursorIndexOfValue)) {
          _tmpValue = null;
        } else {
          _tmpValue = _cursor.getString(_cursorIndexOfValue);
        }
        _result = new KeyValuePair(_tmpKey,_tmpValue);
        // uid is set after construction because the KeyValuePair constructor used here takes only
        // key and value.
        _result.uid = _cursor.getInt(_cursorIndexOfUid);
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
  public void update(final KeyValuePair keyValuePair) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, which is dropped, so an unmatched uid updates
      // nothing without error.
      __updateAdapterOfKeyValuePair.handle(keyValuePair);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * No type converters are needed for this DAO's columns.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
