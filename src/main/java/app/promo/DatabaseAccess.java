/*
 * Contract for raw queries and for finding, inserting and updating key-value records.
 */
package app.promo;

import android.database.Cursor;

public interface DatabaseAccess {
    Cursor query(String query);
    KeyValuePair findRecord(String key);
    void insert(KeyValuePair record);
    void update(KeyValuePair record);


}
