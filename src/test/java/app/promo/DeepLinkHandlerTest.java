package app.promo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkFacade;
import example.ExampleActivity;
import stubs.StubServer;

/** J12: a deep link in the intent that starts an activity runs its command, once per intent. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    private static final String SCHEME = "com.walkme.link-key://sdk/";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        server.pointSdkHere();
        server.putApp("link-key", new JSONObject().put("enabled", true).put("__ctx__", new JSONObject().put("caps", new JSONObject())
                .put("app", new JSONObject().put("runtime_config", new JSONObject()
                        .put("events", new JSONObject().put("enabled", true))
                        .put("error_handling", new JSONObject().put("enabled", false))))));
        SdkFacade.init("link-key", "link-secret", RuntimeEnvironment.getApplication());
        await(() -> ActivityTracker.getInstance().isStarted());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachPathRunsItsCommandOncePerIntent() throws Exception {
        start("set_user_attribute?plan=gold");
        await(() -> server.received("users").toString().contains("\"plan\":\"gold\""));

        ActivityController<ExampleActivity> trigger = start("trigger_campaign/77");
        await(() -> requests("GET /api/promotions/77") == 1);

        // The same intent starting the activity again is not handled a second time.
        trigger.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        assertEquals(1, requests("GET /api/promotions/77"));

        // A link whose scheme names another app key is ignored.
        start("trigger_campaign/78", "other-key");
        Thread.sleep(500);
        assertEquals(0, requests("GET /api/promotions/78"));
    }

    private static ActivityController<ExampleActivity> start(String command) {
        return start(command, "link-key");
    }

    private static ActivityController<ExampleActivity> start(String command, String appKey) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME.replace("link-key", appKey) + command));
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    }

    private int requests(String prefix) {
        int count = 0;
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) count++;
        }
        return count;
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
