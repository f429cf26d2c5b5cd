/*
 * Reads and writes rows of the WMUserData table in the Room database it is given, turning each row
 * into a TextItem and back. The constructor builds three statement adapters once: an insert that
 * aborts on a conflict, an insert that replaces a conflicting row, and an update that targets the
 * row whose uid matches. Reads look rows up by key and table id or by table id alone and copy each
 * row's uid into the item's rank. That rank is what later updates and saves use to find the row
 * again. Each write runs in its own transaction.
 */
package app.promo;

import android.database.Cursor;

import androidx.room.RoomDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

public final class UserDataRoomDao implements ItemStore {
    public final RoomDatabase database;

    public final EntityInsertionAdapter<TextItem> insertAdapter;

    public final EntityInsertionAdapter<TextItem> replaceAdapter;

    public final EntityDeletionOrUpdateAdapter<TextItem> updateAdapter;

    public UserDataRoomDao(RoomDatabase database) {
        this.database = database;
        this.insertAdapter = new EntityInsertionAdapter<TextItem>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) writes a rank of 0 as NULL rather than 0, so an item that has never
                // been stored leaves its uid to the table's own rule; a conflicting row makes this
                // statement abort with an error.
                return "INSERT OR ABORT INTO `WMUserData` (`uid`,`key`,`tableId`,`content`,`encrypted`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TextItem dataEntity) {
                // Parameters follow the column list: rank goes to uid, getKey to key, getText to
                // tableId, getLabel to content, and isEnabled to encrypted as 1 or 0.
                statement.bindLong(1, dataEntity.rank);
                // Each absent string is bound as SQL NULL explicitly instead of being passed to
                // bindString.
                if (dataEntity.getKey() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, dataEntity.getKey());
                }
                if (dataEntity.getText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, dataEntity.getText());
                }
                if (dataEntity.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, dataEntity.getLabel());
                }
                statement.bindLong(5, dataEntity.isEnabled() ? 1 : 0);
            }
        };
        this.replaceAdapter = new EntityInsertionAdapter<TextItem>(database) {
            @Override
            public String createQuery() {
                // Binds exactly like the insert adapter, but a row that clashes on a unique
                // constraint is removed and replaced by this one, so save can both create and
                // overwrite.
                return "INSERT OR REPLACE INTO `WMUserData` (`uid`,`key`,`tableId`,`content`,`encrypted`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TextItem dataEntity) {
                statement.bindLong(1, dataEntity.rank);
                if (dataEntity.getKey() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, dataEntity.getKey());
                }
                if (dataEntity.getText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, dataEntity.getText());
                }
                if (dataEntity.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, dataEntity.getLabel());
                }
                statement.bindLong(5, dataEntity.isEnabled() ? 1 : 0);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<TextItem>(database) {
            @Override
            public String createQuery() {
                // Every column, uid included, is set from the item, and the sixth parameter picks
                // the row to change by its current uid.
                return "UPDATE OR ABORT `WMUserData` SET `uid` = ?,`key` = ?,`tableId` = ?,`content` = ?,`encrypted` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, TextItem dataEntity) {
                statement.bindLong(1, dataEntity.rank);
                if (dataEntity.getKey() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, dataEntity.getKey());
                }
                if (dataEntity.getText() == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, dataEntity.getText());
                }
                if (dataEntity.getLabel() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, dataEntity.getLabel());
                }
                statement.bindLong(5, dataEntity.isEnabled() ? 1 : 0);
                // Rank is bound a second time as the WHERE key; since uid is also set from rank,
                // the matched row keeps its uid.
                statement.bindLong(6, dataEntity.rank);
            }
        };
    }

    /**
     * Returns an empty list; all bound and read columns are plain strings and numbers.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public TextItem find(String key, String tableId) {
        TextItem dataEntity;
        // LIMIT 1 keeps only the first match when several rows share the key and table id; a null
        // argument binds NULL, and because `= NULL` is never true in SQL, such a lookup finds no
        // row.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM wmUserData WHERE `key` = ? AND `tableId` = ? LIMIT 1", 2);
        if (key == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, key);
        }
        if (tableId == null) {
            query.bindNull(2);
        } else {
            query.bindString(2, tableId);
        }
        // Room throws here rather than run this blocking query while a suspending transaction is
        // active.
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Column positions are looked up by name, so the reads below do not depend on column
            // order; a missing column throws.
            int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int tableIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tableId");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            int encryptedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encrypted");
            if (cursor.moveToFirst()) {
                // NULL key, tableId or content becomes a null field, and any nonzero encrypted
                // value reads as true, e.g. 1 gives true and 0 false; with no row the method
                // returns null.
                dataEntity = new TextItem(cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex), cursor.isNull(tableIdIndex) ? null : cursor.getString(tableIdIndex), cursor.isNull(contentIndex) ? null : cursor.getString(contentIndex), cursor.getInt(encryptedIndex) != 0);
                // Copying uid into rank lets a later update or save target this same row.
                dataEntity.rank = cursor.getInt(uidIndex);
            } else {
                dataEntity = null;
            }
            // The cursor and the pooled query are released on both the normal path and the error
            // path, where the error is rethrown unchanged.
            cursor.close();
            query.release();
            return dataEntity;
        } catch (Throwable error) {
            cursor.close();
            query.release();
            throw error;
        }
    }

    @Override
    public List<TextItem> findBySdkKey(String tableId) {
        // Unlike find, this returns every row with the table id, in no guaranteed order; no match
        // gives an empty list, never null.
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM wmUserData WHERE `tableId` = ?", 1);
        if (tableId == null) {
            query.bindNull(1);
        } else {
            query.bindString(1, tableId);
        }
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int keyIndex = CursorUtil.getColumnIndexOrThrow(cursor, "key");
            int tableIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "tableId");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            int encryptedIndex = CursorUtil.getColumnIndexOrThrow(cursor, "encrypted");
            // The row count sizes the list so each row is added without regrowing it.
            ArrayList<TextItem> arrayList = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                String key = cursor.isNull(keyIndex) ? null : cursor.getString(keyIndex);
                String rowTableId = cursor.isNull(tableIdIndex) ? null : cursor.getString(tableIdIndex);
                String content = cursor.isNull(contentIndex) ? null : cursor.getString(contentIndex);
                boolean encrypted = cursor.getInt(encryptedIndex) != 0;
                TextItem dataEntity = new TextItem(key, rowTableId, content, encrypted);
                dataEntity.rank = cursor.getInt(uidIndex);
                arrayList.add(dataEntity);
            }
            return arrayList;
        } finally {
            cursor.close();
            query.release();
        }
    }

    @Override
    public void insert(TextItem dataEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(dataEntity);
            // Success is marked only after the adapter returns; if it throws, for example on an
            // aborted conflict, endTransaction rolls the write back and the error propagates.
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void save(TextItem dataEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // Uses the replace adapter, so an existing conflicting row is overwritten instead of
            // raising an error.
            this.replaceAdapter.insert(dataEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(TextItem dataEntity) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            // The count of changed rows from handle is discarded, so an item whose rank matches no
            // uid changes nothing and reports no error.
            this.updateAdapter.handle(dataEntity);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
