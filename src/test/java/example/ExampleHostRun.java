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
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;

import abbi.io.abbisdk.SdkFacade;
import stubs.StubServer;

/**
 * Runs the example host under Robolectric against the stub server and prints what came back:
 * mvn -q test -Dtest=ExampleHostRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHostRun {

    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer();
        server.start();
        server.pointSdkHere();
        JSONObject app = new JSONObject()
                .put("_id", "demo-app")
                .put("enabled", true)
                .put("offline_mode", false)
                .put("runtime_config", new JSONObject().put("fetch_interval", 1800)
                        .put("events", new JSONObject().put("enabled", true)));
        server.putApp("demo-app-key", new JSONObject()
                .put("enabled", true)
                .put("languages", new JSONArray())
                .put("__ctx__", new JSONObject().put("app", app)));
        server.putCampaign("demo-app-key", new JSONObject()
                .put("_id", "welcome")
                .put("revision_id", "1")
                .put("name", "Welcome")
                .put("enabled", true)
                .put("cap", -1)
                .put("trigger", 1)
                .put("cls", "promotion")
                .put("key", "welcome"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    @Config(application = ExampleApp.class)
    public void knownKey() throws Exception {
        System.out.println("== example host, app key demo-app-key");
        Activity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        settle();
        SdkFacade.setUserId("user-42");
        SdkFacade.setUserProperty("plan", "gold");
        SdkFacade.setScreenName("Checkout");
        Map<String, Object> props = new HashMap<>();
        props.put("sku", "A-1");
        SdkFacade.trackEvent("bought", props);
        SdkFacade.setTag("welcome", null);
        settle();
        System.out.println("views on the activity:");
        dump(activity.getWindow().getDecorView(), "  ");
        printServer();
    }

    @Test
    @Config(application = ExampleApp.WrongKey.class)
    public void unknownKey() throws Exception {
        System.out.println("== example host, app key no-such-key");
        Robolectric.buildActivity(ExampleActivity.class).setup().get();
        settle();
        printServer();
    }

    /** Lets the SDK's network and main-thread work run. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    static void printServer() {
        System.out.println("the server received:");
        for (String request : server.requests()) {
            System.out.println("  " + request);
        }
        for (String path : new String[]{"events", "users"}) {
            for (JSONObject body : server.received(path)) {
                System.out.println("  " + path + ": " + body);
            }
        }
    }

    static void dump(View view, String indent) {
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getName() + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
