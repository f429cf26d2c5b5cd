/*
 * Registers the key/value content provider under its authority and drives it through the
 * application's ContentResolver. The tests do an insert then a query, an update of an existing
 * key, and an update of an unknown key. Each test runs its resolver calls on one worker thread and
 * blocks until they finish. read passes the key as the query's selection and returns the value
 * column of the first row, or null when no row matches.
 */
package app.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import abbi.io.abbisdk.CoreTestSupport;
import abbi.io.abbisdk.SdkCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataContentProviderTest {
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private ContentResolver resolver;

    @Before
    public void setUp() {
        SdkCore.application = RuntimeEnvironment.getApplication();
        // Robolectric creates the provider and registers it for this authority, so the resolver
        // calls below are handled in the same process.
        Robolectric.setupContentProvider(DataContentProvider.class, "abbi.io.abbisdk.abbi.io.abbisdk.api.WMContentProvider");
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        worker.shutdown();
        CoreTestSupport.reset();
    }

    /** Other apps reach the provider on binder threads; Room refuses the main thread. */
    private <T> T onWorker(Callable<T> work) throws Exception {
        // get rethrows a worker failure inside an ExecutionException, so assertions made on the
        // worker still fail the test.
        return worker.submit(work).get();
    }

    /**
     * One-entry ContentValues: the column name is the key and its content is the value, the shape
     * both insert and update receive here.
     */
    private static ContentValues value(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    private String read(String key) {
        // try-with-resources closes the cursor before the value is returned.
        try (Cursor cursor = resolver.query(DataContentProvider.CONTENT_URI, null, key, null, null)) {
            // moveToFirst is false on an empty cursor, which becomes null, and
            // getColumnIndexOrThrow throws if the result has no value column.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("value")) : null;
        }
    }

    @Test
    public void insertedValueIsQueriedAndReplacedByUpdate() throws Exception {
        onWorker(() -> {
            resolver.insert(DataContentProvider.CONTENT_URI, value("plan", "gold"));
            assertEquals("gold", read("plan"));

            // The selection is null, so the key being updated comes from the ContentValues alone.
            resolver.update(DataContentProvider.CONTENT_URI, value("plan", "silver"), null, null);
            assertEquals("silver", read("plan"));
            return null;
        });
    }

    @Test
    public void updateOfAnUnknownKeyAddsNothing() throws Exception {
        onWorker(() -> {
            resolver.update(DataContentProvider.CONTENT_URI, value("missing", "x"), null, null);
            // Inserting a different key afterwards shows that the update before it created no row
            // for "missing".
            resolver.insert(DataContentProvider.CONTENT_URI, value("other", "y"));
            assertNull(read("missing"));
            return null;
        });
    }
}
