/*
 * Exercises the singleton data manager on one background thread. The tests cover promotion content
 * with its revision and context, per-user values that must not reach storage in plain text, lookup
 * of a key/value map by context, impression and session counters, and assigning a user id. setUp
 * and tearDown both call resetInstance, so each getInstance builds a fresh manager over the same
 * on-disk store. That lets a test prove its data outlives the instance that wrote it. tearDown
 * closes the database on the worker before shutting the worker down.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import abbi.io.abbisdk.CoreTestSupport;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkCredentials;

@RunWith(RobolectricTestRunner.class)
public class SdkDataManagerTest {
    /**
     * A single-thread executor runs every database step of a test in order, on one thread other
     * than the test runner's.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() {
        // What SdkFacade.init keeps: the application and the credentials.
        SdkCore.application = RuntimeEnvironment.getApplication();
        SdkCredentials.setCredentials("app-key", "secret");
        // resetInstance runs after the application and credentials are set, so the next
        // getInstance builds from them instead of reusing a manager left by an earlier test.
        SdkDataManager.resetInstance();
    }

    @After
    public void tearDown() throws Exception {
        // The close is submitted before shutdown because an executor that has been shut down
        // rejects new submissions.
        onWorker(() -> {
            closeDatabase();
            return null;
        });
        worker.shutdown();
        SdkDataManager.resetInstance();
        CoreTestSupport.reset();
    }

    /** The data store refuses the main thread, as the SDK's own callers do. */
    private <T> T onWorker(Callable<T> work) throws Exception {
        // get blocks until the work ends and rethrows a failure wrapped in an ExecutionException,
        // so a failed assertion on the worker still fails the test.
        return worker.submit(work).get();
    }

    private static void closeDatabase() {
        // Only a manager that exists and has opened its database is closed, and getInstance is not
        // called, so teardown never creates a manager just to close it.
        if (SdkDataManager.instance != null && SdkDataManager.instance.dbStore.database != null) {
            SdkDataManager.instance.dbStore.database.close();
        }
    }

    @Test
    public void promotionContentIsReadBackAfterReopen() throws Exception {
        onWorker(() -> {
            SdkDataManager.getInstance().saveStringValue("promo1", "rev1", "ctx1", "{\"title\":\"Hi\"}");
            // Closing the database and dropping the instance makes the next getInstance reopen it,
            // so the reads below come from storage rather than memory.
            closeDatabase();
            SdkDataManager.resetInstance();

            SdkDataManager reopened = SdkDataManager.getInstance();
            assertEquals("{\"title\":\"Hi\"}", reopened.fetchValue("promo1"));
            assertEquals("ctx1", reopened.getContextId("promo1"));
            // needsStoring is false for the revision already saved and true for any other, so only
            // a changed revision asks for a rewrite.
            assertFalse(reopened.needsStoring("promo1", "rev1"));
            assertTrue(reopened.needsStoring("promo1", "rev2"));
            return null;
        });
    }

    @Test
    public void userValuesAreStoredEncryptedAndReadBackDecrypted() throws Exception {
        onWorker(() -> {
            SdkDataManager manager = SdkDataManager.getInstance();
            manager.putObjectForUser("attributes", "email", "ann@example.com");
            manager.putUserValue("plan", "gold");

            // The raw row is read through the DAO under the manager's user key, bypassing the
            // manager's own read path.
            String row = SdkDataManager.getDbStore(manager).openDatabase().getUserDataDao()
                    .find("attributes", SdkDataManager.getUserKey(manager)).getLabel();
            // The stored label lacks the plain value yet getUserObject returns it, so the value is
            // transformed on write and restored on read.
            assertFalse(row.contains("ann@example.com"));
            assertEquals("ann@example.com", manager.getUserObject("attributes", "email"));

            // putUserValue lands in a preferences file named after the user key rather than in the
            // database, and its raw entry is checked the same way.
            Map<String, ?> prefs = RuntimeEnvironment.getApplication()
                    .getSharedPreferences(SdkDataManager.getUserKey(manager), Context.MODE_PRIVATE).getAll();
            assertFalse(prefs.get("plan").toString().contains("gold"));
            assertEquals("gold", manager.readUserValue("plan"));
            return null;
        });
    }

    @Test
    public void translationIsFoundByItsContext() throws Exception {
        onWorker(() -> {
            SdkDataManager manager = SdkDataManager.getInstance();
            // The top-level keys of the saved JSON are the contexts, and each maps to its own
            // key/value object.
            manager.saveJson(new JSONObject("{\"fr\":{\"hello\":\"bonjour\"},\"de\":{\"hello\":\"hallo\"}}"));

            assertEquals(Collections.singletonMap("hello", "bonjour"), manager.getSharedMap("fr"));
            // A context absent from the saved JSON yields null, not an empty map.
            assertNull(manager.getSharedMap("es"));
            return null;
        });
    }

    @Test
    public void impressionsAndSessionCountersSurviveANewInstance() throws Exception {
        onWorker(() -> {
            SdkDataManager manager = SdkDataManager.getInstance();
            manager.recordImpression("promo1");
            manager.recordImpression("promo1");
            // Two records and one decrement leave promo1 at 1.
            manager.decrementImpression("promo1");
            // This gives promo1, which has impressions, a session count of 1.
            manager.incrementSessionCounters();
            // Decrementing a promotion never recorded must not go below zero; it reads back as 0.
            manager.decrementImpression("promo2");
            // The database stays open here, unlike the reopen test, and the new instance must
            // still see the counters.
            SdkDataManager.resetInstance();

            SdkDataManager reloaded = SdkDataManager.getInstance();
            assertEquals(1, reloaded.getImpressions("promo1"));
            assertEquals(0, reloaded.getImpressions("promo2"));
            assertEquals(Integer.valueOf(1), reloaded.getSessionCounters().get("promo1"));
            return null;
        });
    }

    @Test
    public void firstUserIdKeepsTheDeviceUsersData() throws Exception {
        onWorker(() -> {
            SdkDataManager manager = SdkDataManager.getInstance();
            manager.putObjectForUser("attributes", "plan", "gold");
            // The id is set after data was stored for the device user, and that data stays
            // readable under the new id.
            manager.setUserId("user-7");

            assertEquals("user-7", manager.getUserIdentifier());
            assertEquals("gold", manager.getUserObject("attributes", "plan"));
            return null;
        });
    }
}
