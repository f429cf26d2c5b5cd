/*
 * Implements the three-table Room database at schema version 2. createOpenHelper wraps a
 * RoomOpenHelper delegate that creates, drops and validates the Promotion, WMUserData and
 * WMTranslation tables, then hands the wrapped callback to the configured SQLite helper factory.
 * When the database opens, the delegate stores it in mDatabase and starts the invalidation
 * tracker, which watches the same three tables. Each DAO is built lazily on its first getter call
 * and cached in a volatile field. clearAllTables empties all three tables in one transaction, then
 * checkpoints and vacuums the file.
 */
package abbi.io.abbisdk.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.promo.EntityRepository;
import app.promo.EventStore;
import app.promo.ItemStore;
import app.promo.PromotionDao;
import app.promo.TranslationDaoImpl;
import app.promo.UserDataRoomDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WMDatabase_Impl extends WMDatabase {
  /**
   * Cached DAO instances, null until the matching getter first runs; volatile so a thread reading
   * one outside the lock sees a fully constructed object.
   */
  public volatile EntityRepository _promotionDao;

  public volatile ItemStore _userDataDao;

  public volatile EventStore _translationDao;

  @Override
  public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 2 passed to Delegate is the schema version; RoomOpenHelper compares it with the version
    // stored in the file to decide between create, migrate or plain open.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // These CREATE statements must stay column-for-column identical to the expectations in
        // onValidateSchema, or every open after creation fails validation.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Promotion` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `promotion_id` TEXT NOT NULL, `revision_id` TEXT NOT NULL, `context_id` TEXT NOT NULL, `content` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WMUserData` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `tableId` TEXT NOT NULL, `content` TEXT NOT NULL, `encrypted` INTEGER NOT NULL)");
        // WMTranslation has a composite primary key of contextId then key, so one context cannot
        // hold the same key twice; value is the only nullable column across the three tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `WMTranslation` (`contextId` TEXT NOT NULL, `key` TEXT NOT NULL, `value` TEXT, PRIMARY KEY(`contextId`, `key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id keeps room_master_table at one row; its hash must
        // equal the identity hash passed to RoomOpenHelper below for the file to be accepted.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '38724270d0ced9f0e25abdaa4a97db88')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // After the tables are dropped, registered callbacks get onDestructiveMigration;
        // mCallbacks is null-checked because it may be unset.
        _db.execSQL("DROP TABLE IF EXISTS `Promotion`");
        _db.execSQL("DROP TABLE IF EXISTS `WMUserData`");
        _db.execSQL("DROP TABLE IF EXISTS `WMTranslation`");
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
        // mDatabase is set before the tracker is initialised and before callbacks run, so both
        // work against the newly opened database.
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
        // DBUtil.dropFtsSyncTriggers removes FTS content-sync triggers once a migration finishes.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Column arguments are name, type, notNull, primary-key position (0 means not part of the
        // key), default value and creation source; for example uid is NOT NULL with key position
        // 1.
        final HashMap<String, TableInfo.Column> _columnsPromotion = new HashMap<String, TableInfo.Column>(5);
        _columnsPromotion.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsPromotion.put("promotion_id", new TableInfo.Column("promotion_id", "TEXT", true, 0, null, 1));
        _columnsPromotion.put("revision_id", new TableInfo.Column("revision_id", "TEXT", true, 0, null, 1));
        _columnsPromotion.put("context_id", new TableInfo.Column("context_id", "TEXT", true, 0, null, 1));
        _columnsPromotion.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPromotion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesPromotion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoPromotion = new TableInfo("Promotion", _columnsPromotion, _foreignKeysPromotion, _indicesPromotion);
        final TableInfo _existingPromotion = TableInfo.read(_db, "Promotion");
        // The first table that differs from what is read from disk ends validation with a failure
        // carrying both descriptions, and later tables are not checked.
        if (! _infoPromotion.equals(_existingPromotion)) {
          return new RoomOpenHelper.ValidationResult(false, "Promotion(abbi.io.abbisdk.db.Promotion).\n"
                  + " Expected:\n" + _infoPromotion + "\n"
                  + " Found:\n" + _existingPromotion);
        }
        final HashMap<String, TableInfo.Column> _columnsWMUserData = new HashMap<String, TableInfo.Column>(5);
        _columnsWMUserData.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, 1));
        _columnsWMUserData.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsWMUserData.put("tableId", new TableInfo.Column("tableId", "TEXT", true, 0, null, 1));
        _columnsWMUserData.put("content", new TableInfo.Column("content", "TEXT", true, 0, null, 1));
        _columnsWMUserData.put("encrypted", new TableInfo.Column("encrypted", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWMUserData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWMUserData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWMUserData = new TableInfo("WMUserData", _columnsWMUserData, _foreignKeysWMUserData, _indicesWMUserData);
        final TableInfo _existingWMUserData = TableInfo.read(_db, "WMUserData");
        if (! _infoWMUserData.equals(_existingWMUserData)) {
          return new RoomOpenHelper.ValidationResult(false, "WMUserData(abbi.io.abbisdk.db.WMUserData).\n"
                  + " Expected:\n" + _infoWMUserData + "\n"
                  + " Found:\n" + _existingWMUserData);
        }
        final HashMap<String, TableInfo.Column> _columnsWMTranslation = new HashMap<String, TableInfo.Column>(3);
        // Key positions 1 and 2 encode the PRIMARY KEY(contextId, key) order from createAllTables;
        // swapping them would fail validation against files created by that statement.
        _columnsWMTranslation.put("contextId", new TableInfo.Column("contextId", "TEXT", true, 1, null, 1));
        _columnsWMTranslation.put("key", new TableInfo.Column("key", "TEXT", true, 2, null, 1));
        // notNull is false here, matching the nullable value column.
        _columnsWMTranslation.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWMTranslation = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWMTranslation = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWMTranslation = new TableInfo("WMTranslation", _columnsWMTranslation, _foreignKeysWMTranslation, _indicesWMTranslation);
        final TableInfo _existingWMTranslation = TableInfo.read(_db, "WMTranslation");
        if (! _infoWMTranslation.equals(_existingWMTranslation)) {
          return new RoomOpenHelper.ValidationResult(false, "WMTranslation(abbi.io.abbisdk.db.WMTranslation).\n"
                  + " Expected:\n" + _infoWMTranslation + "\n"
                  + " Found:\n" + _existingWMTranslation);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "38724270d0ced9f0e25abdaa4a97db88", "bb5316101ba08f93ca3ac45b49219106");
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfigBuilder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    _sqliteConfigBuilder.name(configuration.name).callback(_openCallback);
    // The open helper is named from the configuration and receives the Room callback, so every
    // create, upgrade and open passes through the delegate above.
    return configuration.sqliteOpenHelperFactory.create(_sqliteConfigBuilder.build());
  }

  @Override
  public InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // The tracker watches the three table names; no shadow tables or views are mapped, so both
    // maps stay empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Promotion","WMUserData","WMTranslation");
  }

  @Override
  public EntityRepository getPromotionDao() {
    // Double-checked locking: the unlocked read serves the common case, and the second null check
    // under the lock ensures racing threads share one PromotionDao.
    if (_promotionDao != null) {
      return _promotionDao;
    } else {
      synchronized(this) {
        if(_promotionDao == null) {
          _promotionDao = new PromotionDao(this);
        }
        return _promotionDao;
      }
    }
  }

  @Override
  public ItemStore getUserDataDao() {
    if (_userDataDao != null) {
      return _userDataDao;
    } else {
      synchronized(this) {
        // Same lazy pattern as getPromotionDao, producing a single UserDataRoomDao per database
        // instance.
        if(_userDataDao == null) {
          _userDataDao = new UserDataRoomDao(this);
        }
        return _userDataDao;
      }
    }
  }

  @Override
  public EventStore getTranslationDao() {
    if (_translationDao != null) {
      return _translationDao;
    } else {
      synchronized(this) {
        if(_translationDao == null) {
          // Same lazy pattern, producing a single TranslationDaoImpl per database instance.
          _translationDao = new TranslationDaoImpl(this);
        }
        return _translationDao;
      }
    }
  }

  @Override
  public void clearAllTables() {
    // Rejects calls made on the main thread before any database work starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All three deletes run in one transaction, so either every table is emptied or, if one
      // DELETE throws, none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Promotion`");
      _db.execSQL("DELETE FROM `WMUserData`");
      _db.execSQL("DELETE FROM `WMTranslation`");
      super.setTransactionSuccessful();
    } finally {
      // endTransaction runs even on failure and rolls back if setTransactionSuccessful was never
      // reached.
      super.endTransaction();
      // The full checkpoint moves write-ahead log pages into the main file. VACUUM runs only when
      // no outer transaction is open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Maps each DAO interface to the converter classes its implementation reports as required; all
   * three DAOs are listed.
   */
  public Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(EntityRepository.class, PromotionDao.getRequiredConverters());
    _typeConvertersMap.put(ItemStore.class, UserDataRoomDao.getRequiredConverters());
    _typeConvertersMap.put(EventStore.class, TranslationDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
