/*
 * Exposes a Room-backed key/value store through an Android content provider. onCreate takes the
 * SDK's application context, or the current activity when there is no application, and opens the
 * database to get its data access object. Every other operation checks that object and skips its
 * work when it is null. Queries pass the selection straight to the store, inserts add one pair per
 * content value, and updates change only keys already stored. Delete does nothing and returns
 * zero, and update also always returns zero.
 */
package app.provider;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkFacade;
import abbi.io.abbisdk.SdkLog;
import abbi.io.abbisdk.db.WMGlobalDatabase;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import androidx.room.Room;

import app.promo.DatabaseAccess;
import app.promo.KeyValuePair;

public class DataContentProvider extends ContentProvider {

    /**
     * URI used to identify this SDK ContentProvider.
     */
    public static final Uri CONTENT_URI = buildContentUri("abbi.io.abbisdk.abbi.io.abbisdk.api.WMContentProvider");



    public static Uri buildContentUri(String authority) {
        return Uri.parse("content://" + authority + "/wmData");
    }


    /**
     * Stays null when onCreate found no context; query then returns null and insert and update
     * write nothing.
     */
    private DatabaseAccess dao;

    @Override
    public boolean onCreate() {
        Context context = SdkFacade.getApplication();
        if (context != null) {
            context = context.getApplicationContext();
        }
        else {
            // No application available yet, fall back to the current activity
            context = ActivityTracker.getInstance().getCurrentActivity();
        }
        if (null != context) {
            dao = Room.databaseBuilder(context, WMGlobalDatabase.class, "walkmeGlobal").build().
                    getGlobalDataDao();
        }
        // Returns true even when no database was opened, so the provider still counts as loaded.
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The selection string is the only input used; projection, selection args and sort order
        // are ignored.
        return dao!=null ? dao.query(selection) : null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        try {
            if (values != null && dao!=null) {
                for (String key : values.keySet()) {
                    // Each value is read as a string whatever its stored type; an exception is
                    // logged, and pairs inserted before it stay inserted.
                    dao.insert(new KeyValuePair(key, values.getAsString(key)));
                }
            }
        }
        catch (Exception e) {
            SdkLog.error("failed to insert value "+e.getMessage());
        }
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        try {
            if (values != null && dao!=null) {
                for (String key : values.keySet()) {
                    // Keys with no stored record are skipped rather than created.
                    KeyValuePair record = dao.findRecord(key);
                    if (record != null) {
                        record.setValue(values.getAsString(key));
                        dao.update(record);
                    }
                }
            }
        }
        catch (Exception e) {
            SdkLog.error("failed to update value "+e.getMessage());
        }
        return 0;
    }
}
