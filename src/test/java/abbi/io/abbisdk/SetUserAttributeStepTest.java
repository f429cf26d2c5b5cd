/*
 * Runs a set_user_attribute step action on a worker thread while the app config has global storage
 * enabled. It then expects the attribute both in DataContentProvider and in the session's user
 * data. The step handler's handleInput is the completion signal: it releases a latch that the test
 * waits on. The built Activity serves twice, as the tracker's started Activity and as the source
 * of the content resolver the test queries.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.promo.AppDefinition;
import app.promo.CountProvider;
import app.provider.DataContentProvider;

@RunWith(RobolectricTestRunner.class)
public class SetUserAttributeStepTest {
    /**
     * One worker thread runs both the step and the later provider query. A single-thread executor
     * runs tasks in submission order, so the query never overtakes the step.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @After
    public void tearDown() {
        worker.shutdown();
        // ActivityTracker is a singleton, so its config and started Activity are cleared here to
        // keep this test's state out of later tests.
        ActivityTracker.getInstance().appConfig = null;
        ActivityTracker.getInstance().startedActivityRef = new WeakReference<>(null);
        CoreTestSupport.reset();
    }

    @Test
    public void attributeGoesToTheSharedProviderWhenGlobalStorageIsOn() throws Exception {
        SdkCore.application = RuntimeEnvironment.getApplication();
        // Registers DataContentProvider with Robolectric under this authority, so resolver calls
        // aimed at it reach a live provider instance.
        Robolectric.setupContentProvider(DataContentProvider.class, "abbi.io.abbisdk.abbi.io.abbisdk.api.WMContentProvider");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityTracker.getInstance().startedActivityRef = new WeakReference<>(activity);
        // The JSON sets __ctx__.app.global_storage.enabled to true, which is the switch this test
        // name ties to the shared provider.
        ActivityTracker.getInstance().appConfig = new AppDefinition(new JSONObject(
                "{\"enabled\":true,\"__ctx__\":{\"app\":{\"global_storage\":{\"enabled\":true}}}}"));
        Step step = new Step(new JSONObject(
                "{\"step_actions\":[{\"type\":\"set_user_attribute\",\"attributes\":{\"plan\":\"gold\"}}]}"), 2, "key");

        CountDownLatch done = new CountDownLatch(1);
        // get() on the future waits only for doAction to return. The latch then allows up to five
        // seconds for handleInput, in case that callback arrives later.
        worker.submit(() -> new SetUserAttributeStep().doAction(step, new StepRunner.StepHandler() {
            public Step getStep() { return step; }
            public void handleInput(CountProvider countProvider) { done.countDown(); }
            public void onAttemptDone(boolean success) { }
            public String getResultText() { return null; }
        })).get();
        assertTrue(done.await(5, TimeUnit.SECONDS));

        String shared = worker.submit(() -> {
            // The selection argument carries the attribute name. The result is the first row's
            // value column, or null when the cursor is empty.
            try (Cursor cursor = activity.getContentResolver().query(DataContentProvider.CONTENT_URI, null, "plan", null, null)) {
                return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("value")) : null;
            }
        }).get();
        assertEquals("gold", shared);
        // The same value must also reach the preferences of the session's user data, not only the
        // shared provider.
        assertEquals("gold", AppSession.getInstance().getUserData().getPreferenceValue("plan"));
    }
}
