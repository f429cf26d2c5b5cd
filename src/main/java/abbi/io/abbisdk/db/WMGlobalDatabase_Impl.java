/*
 * Implements the single-table Room database at schema version 1, holding WMData key/value rows.
 * createOpenHelper wires a RoomOpenHelper delegate that creates, drops and validates WMData. On
 * open, the delegate records the database and starts the invalidation tracker. The one DAO is
 * created lazily under a lock, and clearAllTables empties the table before checkpointing and
 * vacuuming.
 */
package abbi.io.abbisdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.promo.DatabaseAccess;
import app.promo.WmDataDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WMGlobalDatabase_Impl extends WMGlobalDatabase {
  /**
   * Null until getGlobalDataDao first runs; volatile for the unlocked read in the double-checked
   * getter.
   */
  public volatile DatabaseAccess _globalDataDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1; the identity hash inserted below must match the hash passed to
    // RoomOpenHelper after this delegate.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Must match onValidateSchema exactly: uid is an autoincrement key, while key and value
        // are both NOT NULL text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WMData` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '516b12d4506034ff0bbfdce198dd3740')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Callbacks receive onDestructiveMigration only after WMData is dropped.
        _db.execSQL("DROP TABLE IF EXISTS `WMData`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stores the database before the tracker and callbacks use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {

      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsWMData = new HashMap<String, TableInfo.Column>(3);
        // uid has key position 1; key and value have 0, so neither is part of the primary key.
        _columnsWMData.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsWMData.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsWMData.put("value", new TableInfo.Column("value", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWMData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWMData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWMData = new TableInfo("WMData", _columnsWMData, _foreignKeysWMData, _indicesWMData);
        final TableInfo _existingWMData = TableInfo.read(_db, "WMData");
        // A mismatch returns a failure describing the expected and found table.
        if (! _infoWMData.equals(_existingWMData)) {
          return new RoomOpenHelper.ValidationResult(false, "WMData(abbi.io.abbisdk.db.WMData).\n"
                  + " Expected:\n" + _infoWMData + "\n"
                  + " Found:\n" + _existingWMData);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "516b12d4506034ff0bbfdce198dd3740", "eec5c035969515fa200c5b5a6a0b8073");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name).callback(_openCallback);
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only WMData is tracked for changes.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WMData");
  }

  @Override
  public DatabaseAccess getGlobalDataDao() {
    // The unlocked fast path, then a recheck under the lock, ensures one WmDataDao even under
    // concurrent first calls.
    if (_globalDataDao != null) {
      return _globalDataDao;
    } else {
      synchronized(this) {
        if(_globalDataDao == null) {
          _globalDataDao = new WmDataDao(this);
        }
        return _globalDataDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Refuses to run on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WMData`");
      super.setTransactionSuccessful();
    } finally {
      // Runs even if the DELETE throws, rolling back unless setTransactionSuccessful was reached.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM is skipped while an outer transaction is open, since SQLite disallows it there.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Lists the converter classes WmDataDao needs, keyed by its interface.
   */
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DatabaseAccess.class, WmDataDao.getRequiredConverters());
    return _typeConvertersMap;
  }
}
