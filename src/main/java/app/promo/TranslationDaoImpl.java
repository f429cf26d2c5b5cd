package app.promo;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TranslationDaoImpl implements EventStore {
  public final RoomDatabase __db;

  public final s2.i_2<LoginTask> __insertionAdapterOfWMTranslation;

  public final s2.n_2 __preparedStmtOfDeleteAll;

  public TranslationDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWMTranslation = new s2.i_2<LoginTask>(__db) {
      @Override
      public String d() {
        // Room INSERT for LoginTask rows. ABORT means a constraint conflict throws instead of
        // replacing the row.
        return "INSERT OR ABORT INTO `WMTranslation` (`contextId`,`key`,`value`) VALUES (?,?,?)";
      }

      @Override
      public void g(final w2.f_2 statement, final LoginTask value) {
        // A null field binds SQL NULL rather than a string. Positions 1–3 follow the column order
        // in the INSERT.
        if (value.getContextId() == null) {
          statement.t(1);
        } else {
          statement.c(1, value.getContextId());
        }
        if (value.getKey() == null) {
          statement.t(2);
        } else {
          statement.c(2, value.getKey());
        }
        if (value.getValue() == null) {
          statement.t(3);
        } else {
          statement.c(3, value.getValue());
        }
      }
    };
    this.__preparedStmtOfDeleteAll = new s2.n_2(__db) {
      @Override
      public String d() {
        final String _query = "DELETE FROM wmtranslation";
        return _query;
      }
    };
  }

  @Override
  public void insert(final LoginTask text) {
    __db.d();
    // The insert runs inside a transaction, which is committed only after the statement succeeds.
    // The finally block always ends it, so a failure rolls it back.
    __db.e();
    try {
      __insertionAdapterOfWMTranslation.h(text);
      __db.y();
    } finally {
      __db.i();
    }
  }

  @Override
  public void deleteAll() {
    __db.d();
    // The prepared delete statement is acquired before the transaction and released in finally, so
    // it can be reused.
    final w2.f_2 _stmt = __preparedStmtOfDeleteAll.a();
    __db.e();
    try {
      _stmt.T();
      __db.y();
    } finally {
      __db.i();
      __preparedStmtOfDeleteAll.f(_stmt);
    }
  }

  @Override
  public List<LoginTask> getByContextId(final String contextId) {
    final String _sql = "SELECT * FROM wmtranslation WHERE `contextId` = ?";
    final s2.m_2 _statement = s2.m_2.e(_sql, 1);
    int _argIndex = 1;
    // A null contextId binds NULL. Because "= NULL" never matches in SQL, the result is then
    // always empty.
    if (contextId == null) {
      _statement.t(_argIndex);
    } else {
      _statement.c(_argIndex, contextId);
    }
    __db.d();
    final Cursor _cursor = u2.c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfContextId = u2.b_2.e(_cursor, "contextId");
      final int _cursorIndexOfKey = u2.b_2.e(_cursor, "key");
      final int _cursorIndexOfValue = u2.b_2.e(_cursor, "value");
      // An empty list is returned when nothing matches, never null.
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
      // The cursor and the statement must both be released even when reading fails.
      _cursor.close();
      _statement.n();
    }
  }

  public static List<Class<?>> b() {
    return Collections.emptyList();
  }
}
