/*
 * Drives the example app end to end. Before the class, it starts a stub server, points the SDK at
 * it, and registers an app definition and one promotion for the demo key. The test launches
 * ExampleActivity under ExampleApp, lets the work settle, and calls the public SDK methods for
 * user, property, screen, event and tag. After settling again, it prints the applied definition,
 * the view tree, what the server received, and the SDK's warnings. It asserts nothing; the output
 * is meant to be read.
 */
package example;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import abbi.io.abbisdk.ActivityTracker;
import abbi.io.abbisdk.SdkFacade;
import app.promo.AppDefinition;
import stubs.StubServer;

/**
 * Runs the example host under Robolectric against the stub server and prints what came back:
 * mvn -q test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false [-Dexample.appKey=no-such-key]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    static StubServer server;
    /**
     * seen and seenBodies are positions in the server's request list and per-path body lists, so
     * each printServer call prints only what arrived since the previous call.
     */
    static int seen;
    static Map<String, Integer> seenBodies = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start();
        // This runs before Robolectric creates ExampleApp for the test, whose onCreate initialises
        // the SDK, so the SDK's first requests already go to the stub.
        server.pointSdkHere();
        // This app object travels under __ctx__.app in the response registered for the key.
        JSONObject app = new JSONObject()
                .put("_id", "demo-app")
                .put("enabled", true)
                .put("offline_mode", false)
                .put("runtime_config", new JSONObject().put("fetch_interval", 1800)
                        .put("events", new JSONObject().put("enabled", true)));
        server.putApp("demo-app-key", new JSONObject()
                .put("enabled", true)
                .put("languages", new JSONArray())
                .put("__ctx__", new JSONObject().put("caps", new JSONObject()).put("app", app)));
        // A single promotion made of a text and a button in a 300 by 200 pixel frame; its key
        // "welcome" is the one setTag names below.
        server.putCampaign("demo-app-key", new JSONObject()
                .put("_id", "1001")
                .put("key", "welcome")
                .put("revision_id", "1")
                .put("name", "Welcome")
                .put("enabled", true)
                .put("cap", -1)
                .put("trigger", -1)
                .put("cls", "PROMOTION_BUILDER")
                .put("style", new JSONObject().put("width", "300px").put("height", "200px"))
                .put("widgets", new JSONObject()
                        .put("0", new JSONObject().put("type", "text").put("text", "Welcome to the shop")
                                .put("style", new JSONObject().put("width", "200px").put("height", "40px")))
                        .put("1", new JSONObject().put("type", "btn").put("text", "See offer")
                                .put("style", new JSONObject().put("width", "200px").put("height", "40px")))));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    @Config(application = ExampleApp.class)
    public void run() throws Exception {
        // The same fallback as ExampleApp.appKey, so the header shows the key the app actually
        // started with.
        System.out.println("== example host, app key " + System.getProperty("example.appKey", "demo-app-key"));
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        // The first settle lets start-up requests finish before the host calls the SDK.
        settle();
        SdkFacade.setUserId("user-42");
        SdkFacade.setUserProperty("plan", "gold");
        SdkFacade.setScreenName("Checkout");
        Map<String, Object> props = new HashMap<>();
        props.put("sku", "A-1");
        SdkFacade.trackEvent("bought", props);
        SdkFacade.setTag("welcome", null);
        // The second settle lets the calls above reach the server and any promotion render before
        // anything is printed.
        settle();
        printDefinition();
        System.out.println("views on the activity:");
        dump(activity.getWindow().getDecorView(), "  ");
        printServer();
        System.out.println("what the SDK reported (warnings and errors):");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only entries at WARN or above whose tag carries the SDK's prefix are printed, and
            // tag is null-checked first because startsWith would fail on null.
            if (item.type >= android.util.Log.WARN && item.tag != null && item.tag.startsWith("abbi.")) {
                System.out.println("  " + item.tag + ": " + item.msg);
            }
        }
    }

    /** Lets the SDK's network and main-thread work run. */
    static void settle() throws InterruptedException {
        // Sixty rounds of a 50 ms real sleep, each followed by running the main looper's due work
        // for 100 ms, give network threads time to answer and the main thread time to handle what
        // they post.
        for (int i = 0; i < 60; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    static void printDefinition() {
        AppDefinition definition = ActivityTracker.getInstance().getAppConfig();
        // A null config prints "none" instead of failing on isEnabled.
        System.out.println("definition applied: " + (definition == null ? "none" : "enabled=" + definition.isEnabled()));
    }

    /** What the server received since the last call. */
    static void printServer() {
        System.out.println("the server received:");
        java.util.List<String> requests = server.requests();
        for (String request : requests.subList(seen, requests.size())) {
            // Requests longer than 100 characters are cut to their first 100, with "..." appended.
            System.out.println("  " + (request.length() > 100 ? request.substring(0, 100) + "..." : request));
        }
        seen = requests.size();
        for (String path : new String[]{"events", "users"}) {
            java.util.List<JSONObject> bodies = server.received(path);
            // Each path starts from the count stored for it, or from 0 on the first call.
            for (JSONObject body : bodies.subList(seenBodies.containsKey(path) ? seenBodies.get(path) : 0, bodies.size())) {
                // A body holds one event or a list of them under "data".
                Object posted = body.opt("data");
                // A single object is wrapped in a one-element array so both shapes print alike; a
                // body with no data prints type=null.
                JSONArray list = posted instanceof JSONArray ? (JSONArray) posted : new JSONArray().put(posted);
                for (int i = 0; i < list.length(); i++) {
                    // optJSONObject gives null for a non-object entry, which then prints type=null
                    // with no optional fields.
                    JSONObject data = list.optJSONObject(i);
                    System.out.println("  " + path + ": type=" + (data == null ? null : data.opt("type"))
                            + (data != null && data.has("promotion_id") ? " promotion_id=" + data.opt("promotion_id") : "")
                            + (data != null && data.has("__attributes__") ? " attributes=" + data.opt("__attributes__") : ""));
                }
            }
            // Storing the full size after printing makes the next call start after these bodies.
            seenBodies.put(path, bodies.size());
        }
    }

    static void dump(View view, String indent) {
        // Only TextView and its subclasses, Button and EditText among them, show their text in
        // quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Depth first, with each child two spaces deeper than its parent.
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
