/*
 * Reads and writes PromoItem rows of the promotion table through Room without generated code.
 * Inserts and updates go through two adapters that share bindItem for the five columns, and each
 * write runs in its own transaction, which commits only if no exception occurs. Reads acquire a
 * pooled RoomSQLiteQuery, bind it and run it through DBUtil, then close the cursor and release the
 * query in finally. Each query and write method calls assertNotSuspendingTransaction, Room's guard
 * against blocking calls inside a suspending transaction.
 */
package app.promo;

import android.database.Cursor;

import androidx.room.Dao;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.Update;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Room data access for the promotion table, written out by hand: each method runs the query of its
 * annotation. An item's key, version, label and value are the promotion_id, revision_id,
 * context_id and content columns, and its position is the uid.
 */
@Dao()
public final class PromotionDao implements EntityRepository {
    /**
     * Shared by the adapters, the compiled statements and the transactions below.
     */
    public final RoomDatabase database;

    public final EntityInsertionAdapter<PromoItem> insertAdapter;

    public final EntityDeletionOrUpdateAdapter<PromoItem> updateAdapter;

    public PromotionDao(RoomDatabase database) {
        this.database = database;
        // With OR ABORT, a row that breaks a table constraint aborts the statement and the insert
        // throws, so the transaction in insert rolls back.
        this.insertAdapter = new EntityInsertionAdapter<PromoItem>(database) {
            @Override
            public String createQuery() {
                // A position of 0 becomes NULL, so SQLite assigns a fresh uid.
                return "INSERT OR ABORT INTO `Promotion` (`uid`,`promotion_id`,`revision_id`,`context_id`,`content`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PromoItem promoItem) {
                bindItem(statement, promoItem);
            }
        };
        this.updateAdapter = new EntityDeletionOrUpdateAdapter<PromoItem>(database) {
            @Override
            public String createQuery() {
                // uid is bound twice, once as the new value (index 1) and once in WHERE (index 6),
                // both from position; the row therefore keeps its uid, and a position that matches
                // no row updates nothing.
                return "UPDATE OR ABORT `Promotion` SET `uid` = ?,`promotion_id` = ?,`revision_id` = ?,`context_id` = ?,`content` = ? WHERE `uid` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, PromoItem promoItem) {
                bindItem(statement, promoItem);
                // Index 6 is the WHERE uid placeholder; bindItem fills indexes 1 to 5.
                statement.bindLong(6, promoItem.position);
            }
        };
    }

    /**
     * No type converters are needed, because every column is bound as a long or a string.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    /**
     * Binds in the order uid, promotion_id, revision_id, context_id, content; both SQL strings
     * above list their columns in the same order, so a change to one needs the others changed as
     * well.
     */
    private static void bindItem(SupportSQLiteStatement statement, PromoItem promoItem) {
        statement.bindLong(1, promoItem.position);
        bindText(statement, 2, promoItem.getKey());
        bindText(statement, 3, promoItem.getVersion());
        bindText(statement, 4, promoItem.getLabel());
        bindText(statement, 5, promoItem.getValue());
    }

    /**
     * bindString does not accept null, so a null value is bound as SQL NULL instead.
     */
    private static void bindText(SupportSQLiteProgram statement, int index, String value) {
        if (value == null) {
            statement.bindNull(index);
        } else {
            statement.bindString(index, value);
        }
    }

    /**
     * Returns a list of at most one item because of LIMIT 1, or an empty list when no row has that
     * promotion id; a null promotionId is bound as NULL, which "=" never matches.
     */
    @Query("SELECT * FROM promotion WHERE promotion_id = :promotionId LIMIT 1")
    public List<PromoItem> findById(String promotionId) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT * FROM promotion WHERE promotion_id = ? LIMIT 1", 1);
        bindText(query, 1, promotionId);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            // Columns are found by name, so the column order of SELECT * does not matter; a
            // missing column throws.
            int uidIndex = CursorUtil.getColumnIndexOrThrow(cursor, "uid");
            int promotionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "promotion_id");
            int revisionIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "revision_id");
            int contextIdIndex = CursorUtil.getColumnIndexOrThrow(cursor, "context_id");
            int contentIndex = CursorUtil.getColumnIndexOrThrow(cursor, "content");
            List<PromoItem> promoItems = new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()) {
                PromoItem promoItem = new PromoItem(cursor.getString(promotionIdIndex), cursor.getString(revisionIdIndex), cursor.getString(contextIdIndex), cursor.getString(contentIndex));
                // position is not a constructor argument, so the uid is set after construction.
                promoItem.position = cursor.getInt(uidIndex);
                promoItems.add(promoItem);
            }
            return promoItems;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * If the adapter throws, setTransactionSuccessful is skipped and endTransaction rolls the
     * insert back.
     */
    @Insert()
    public void insert(PromoItem promoItem) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.insertAdapter.insert(promoItem);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Deletes every row whose promotion_id is not in ids. The SQL gets one placeholder per id at
     * call time, so each call compiles a new statement; for example ids ["a", "b"] gives NOT IN
     * (?,?) bound to "a" and "b". If any id is null, NOT IN is never true and no row is deleted.
     */
    @Query("DELETE FROM promotion WHERE promotion_id NOT IN (:ids)")
    public void clean(List<String> ids) {
        this.database.assertNotSuspendingTransaction();
        StringBuilder sql = StringUtil.newStringBuilder();
        sql.append("DELETE FROM promotion WHERE promotion_id NOT IN (");
        StringUtil.appendPlaceholders(sql, ids.size());
        sql.append(")");
        SupportSQLiteStatement statement = this.database.compileStatement(sql.toString());
        int index = 1;
        for (String id : ids) {
            bindText(statement, index, id);
            index++;
        }
        this.database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    /**
     * Returns the context_id of the first matching row, or null when no row matches or its
     * context_id is NULL.
     */
    @Query("SELECT context_id FROM promotion WHERE `promotion_id` = :key LIMIT 1")
    public String findContextId(String key) {
        RoomSQLiteQuery query = RoomSQLiteQuery.acquire("SELECT context_id FROM promotion WHERE `promotion_id` = ? LIMIT 1", 1);
        bindText(query, 1, key);
        this.database.assertNotSuspendingTransaction();
        Cursor cursor = DBUtil.query(this.database, query, false, null);
        try {
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getString(0) : null;
        } finally {
            cursor.close();
            query.release();
        }
    }

    /**
     * Finds the row by its uid, which is the item's position, not by promotion_id.
     */
    @Update()
    public void update(PromoItem promoItem) {
        this.database.assertNotSuspendingTransaction();
        this.database.beginTransaction();
        try {
            this.updateAdapter.handle(promoItem);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }
}
