/*
 * Checks that goal events posted while the server is down are written encrypted, in batches, to
 * files under files/events. After a data fetch or an SDK restart against a new server, each stored
 * goal is sent once with offline set to "1", and the files are deleted. startThenGoOffline turns
 * on offline mode in the app definition, starts the SDK, and then stops the server. storedGoals
 * decrypts the files to find stored goals, and offlineGoals counts the offline goals the new
 * server received.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.CoreTestSupport;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.SdkFacade;
import stubs.StubServer;

/** J09: events that fail to post are kept encrypted in files/events and resent after a data fetch. */
@RunWith(RobolectricTestRunner.class)
public class OfflineEventStoreTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    private static File[] storedFiles() {
        File[] files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events").listFiles();
        // listFiles returns null when the directory does not exist yet, which counts as no stored
        // files.
        return files == null ? new File[0] : files;
    }

    private List<JSONObject> offlineGoals(String id) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject event : CoreTestSupport.events(server, "goal")) {
            // Only resent copies count: the same goal_id together with offline equal to "1".
            if (id.equals(event.optString("goal_id")) && "1".equals(event.optString("offline"))) {
                found.add(event);
            }
        }
        return found;
    }

    /**
     * Tells whether every goal is in the stored files, which are encrypted; each batch has its own
     * file, and other events may be stored beside the goals.
     */
    private static boolean storedGoals(String... ids) throws Exception {
        AdLogger logger = new AdLogger(RuntimeEnvironment.getApplication());
        StringBuilder decrypted = new StringBuilder();
        for (File file : storedFiles()) {
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            try {
                decrypted.append(logger.decrypt(stored));
            } catch (GeneralSecurityException stillBeingWritten) {
                return false;
            }
            // The raw file must not show goal_id in plain text, so it holds only ciphertext.
            assertFalse(stored.contains("goal_id"));
        }
        for (String id : ids) {
            // The exact JSON fragment, for example "goal_id":"a", keeps "a" from matching inside
            // another id.
            if (!decrypted.toString().contains("\"goal_id\":\"" + id + "\"")) {
                return false;
            }
        }
        return true;
    }

    /** Starts the SDK with offline storage in batches of this size, then stops the server. */
    private JSONObject startThenGoOffline(int batchSize) throws Exception {
        server = CoreTestSupport.server("offline-key");
        JSONObject definition = CoreTestSupport.definition();
        // The three limits are days kept, files kept and records per file; a batch is written once
        // it reaches batchSize records.
        definition.getJSONObject("__ctx__").getJSONObject("app").put("offline_mode", new JSONObject()
                .put("num_of_days", 7).put("num_of_files", 10).put("num_of_records", batchSize));
        server.putApp("offline-key", definition);
        CoreTestSupport.start(server, "offline-key");
        server.stop();
        return definition;
    }

    @Test
    public void aFailedEventIsStoredEncryptedAndResentOnce() throws Exception {
        // With batches of one record, each failed event gets a file of its own straight away.
        startThenGoOffline(1);
        SdkFacade.trackEvent("while-offline", null);
        CoreTestSupport.await(() -> storedGoals("while-offline"));

        server = new StubServer();
        server.start();
        server.pointSdkHere();
        // The data-fetch callback is what triggers sending the stored events.
        PromoManager.getInstance().onDataFetched();
        CoreTestSupport.await(() -> !offlineGoals("while-offline").isEmpty() && storedFiles().length == 0);
        // Settling lets any late duplicate send arrive before the count is checked.
        CoreTestSupport.settle();
        assertEquals(1, offlineGoals("while-offline").size());
    }

    @Test
    public void batchesStoredInOneSecondAreKeptAndSentOnceAfterARestart() throws Exception {
        JSONObject definition = startThenGoOffline(2);
        for (String id : new String[]{"a", "b", "c", "d"}) {
            SdkFacade.trackEvent(id, null);
        }
        // With other events stored beside the goals, the last goal may wait in a batch not yet full.
        CoreTestSupport.await(() -> {
            // Flushing writes a batch that is not yet full, which the last goal may be sitting in.
            PromoManager.getInstance().flushPendingEvents();
            return storedGoals("a", "b", "c", "d");
        });

        server = new StubServer();
        server.start();
        server.pointSdkHere();
        server.putApp("offline-key", definition);
        // The restart fetches the app definition from the new server and then sends the stored
        // batches.
        SdkCore.restartSdk(false);
        CoreTestSupport.await(() -> storedFiles().length == 0);
        CoreTestSupport.settle();
        for (String id : new String[]{"a", "b", "c", "d"}) {
            // The id is the failure message, naming which goal was sent a wrong number of times.
            assertEquals(id, 1, offlineGoals(id).size());
        }
    }
}
