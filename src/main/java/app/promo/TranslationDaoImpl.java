/*
 * Implements the translation store over Room: an insertion adapter writes LoginTask rows into the
 * WMTranslation table, a shared statement deletes every row, and a query reads back the rows of
 * one context id. Each write runs in its own transaction, and each call first asserts that it
 * isn't inside a suspending transaction. The statements are built once in the constructor and
 * reused for as long as the DAO exists.
 */
package app.promo;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranslationDaoImpl implements EventStore {
  public final RoomDatabase __db;

  /**
   * Binds contextId, key and value, in that order, to the insert's three placeholders.
   */
  public final EntityInsertionAdapter<LoginTask> __insertionAdapterOfWMTranslation;

  public final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public TranslationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWMTranslation = new EntityInsertionAdapter<LoginTask>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict throw. The transaction in insert then ends without
        // being marked successful and is rolled back.
        return "INSERT OR ABORT INTO `WMTranslation` (`contextId`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final LoginTask value) {
        // Null fields are bound as SQL NULL explicitly instead of being passed to bindString.
        if (value.getContextId() == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.getContextId());
        }
        if (value.getKey() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.getKey());
        }
        if (value.getValue() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.getValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // SQLite table names are case-insensitive, so this matches the WMTranslation table used by
        // the insert.
        final String _query = "DELETE FROM wmtranslation";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LoginTask text) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfWMTranslation.insert(text);
      // Marking success before endTransaction commits the row. If insert throws, endTransaction
      // rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally, so the next
    // call can reuse it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public List<LoginTask> getByContextId(final String contextId) {
    final String _sql = "SELECT * FROM wmtranslation WHERE `contextId` = ?";
    // One bind argument. A null contextId binds NULL, and because "= NULL" is never true in SQL,
    // that query returns no rows.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (contextId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, contextId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, so the column order in the table doesn't
      // matter. A missing column throws.
      final int _cursorIndexOfContextId = CursorUtil.getColumnIndexOrThrow(_cursor, "contextId");
      final int _cursorIndexOfKey = CursorUtil.getColumnIndexOrThrow(_cursor, "key");
      final int _cursorIndexOfValue = CursorUtil.getColumnIndexOrThrow(_cursor, "value");
      // The list is presized to the row count. An empty result gives an empty list, never null.
      final List<LoginTask> _result = new ArrayList<LoginTask>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final LoginTask _item;
        final String _tmpContextId;
        if (_cursor.isNull(_cursorIndexOfContextId)) {
          _tmpContextId = null;
        } else {
          _tmpContextId = _cursor.getString(_cursorIndexOfContextId);
        }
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
        _item = new LoginTask(_tmpContextId,_tmpKey,_tmpValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the query released even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * No type converters are needed because all three columns are plain strings.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
