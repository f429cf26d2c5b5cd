/*
 * Checks the promotion and user-data DAOs of the Room database against a database that Room builds
 * under Robolectric. Every DAO call runs on one single-thread executor, and the test waits for
 * each call to finish. The first test shows that updating a fetched promotion replaces its row in
 * place, and that clean deletes each row whose id is not listed, or every row when the list is
 * empty. The second shows that save overwrites a user-data row, and that update can change the key
 * the row is found by. tearDown closes whatever database open built and stops the executor.
 */
package abbi.io.abbisdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import androidx.room.Room;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.promo.EntityRepository;
import app.promo.ItemStore;
import app.promo.PromoItem;
import app.promo.TextItem;

@RunWith(RobolectricTestRunner.class)
public class WMDatabaseTest {
    /**
     * A single thread keeps the DAO calls of one test in submission order, so each assertion sees
     * the writes before it.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WMDatabase database;

    /** Room refuses queries on the main thread, so the DAOs run on a worker as in the SDK. */
    private <T> T onWorker(Callable<T> work) throws Exception {
        // get() blocks until the work ends and rethrows any failure inside it, an assertion error
        // included, wrapped in ExecutionException, so the test still fails.
        return worker.submit(work).get();
    }

    private WMDatabase open() {
        // With destructive fallback, a schema that differs from the stored one is dropped and
        // rebuilt instead of failing the build.
        database = Room.databaseBuilder(RuntimeEnvironment.getApplication(), WMDatabase.class, "walkme").fallbackToDestructiveMigration().build();
        return database;
    }

    @After
    public void tearDown() {
        // The field stays null if a test fails before open runs.
        if (database != null) {
            database.close();
        }
        worker.shutdown();
    }

    @Test
    public void updateReplacesTheStoredRowAndCleanKeepsOnlyListedIds() throws Exception {
        onWorker(() -> {
            EntityRepository promotions = open().getPromotionDao();
            promotions.insert(new PromoItem("p1", "r1", "a", "old"));
            promotions.insert(new PromoItem("p2", "r1", "b", "two"));
            PromoItem stored = promotions.findById("p1").get(0);
            stored.setValue("new");
            stored.setVersion("r2");
            promotions.update(stored);

            // One row, not two, shows that update rewrote p1 in place rather than adding a second
            // p1.
            assertEquals(1, promotions.findById("p1").size());
            assertEquals("new", promotions.findById("p1").get(0).getValue());
            assertEquals("r2", promotions.findById("p1").get(0).getVersion());

            promotions.clean(Arrays.asList("p2"));
            assertTrue(promotions.findById("p1").isEmpty());
            assertEquals(1, promotions.findById("p2").size());
            // An empty keep-list removes the remaining p2 as well, so its context id lookup finds
            // nothing.
            promotions.clean(Collections.<String>emptyList());
            assertNull(promotions.findContextId("p2"));
            return null;
        });
    }

    @Test
    public void userDataSaveReplacesItsRowAndUpdateMovesItsTable() throws Exception {
        onWorker(() -> {
            ItemStore users = open().getUserDataDao();
            users.insert(new TextItem("prefs", "user1", "{}", true));
            TextItem stored = users.find("prefs", "user1");
            stored.setLabel("{\"a\":1}");
            users.save(stored);

            assertEquals(1, users.findBySdkKey("user1").size());
            assertEquals("{\"a\":1}", users.find("prefs", "user1").getLabel());
            // The enabled flag set at insert survives save, so save writes the whole fetched
            // object back.
            assertTrue(users.find("prefs", "user1").isEnabled());

            stored = users.find("prefs", "user1");
            stored.setText("user2");
            users.update(stored);
            // After the sdk key changes from user1 to user2, the old key pair no longer finds the
            // row, and the new key finds exactly one.
            assertNull(users.find("prefs", "user1"));
            assertEquals(1, users.findBySdkKey("user2").size());
            return null;
        });
    }
}
