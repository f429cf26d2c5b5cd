/*
 * Declares a Room database exposing one abstract data-access accessor.
 */
package abbi.io.abbisdk.db;

import androidx.room.RoomDatabase;

import app.promo.DatabaseAccess;

public abstract class WMGlobalDatabase extends RoomDatabase {
    public abstract DatabaseAccess getGlobalDataDao();
}
