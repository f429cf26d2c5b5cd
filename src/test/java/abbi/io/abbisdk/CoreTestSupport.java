package abbi.io.abbisdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.promo.FlowStateHolder;
import app.promo.SessionHolder;
import app.promo.TaskExecutors;
import stubs.StubServer;

/** Starts the SDK against the stub server the way a host does, and reads back what was posted. */
public class CoreTestSupport {

    /** A definition that enables the SDK and its events. */
    public static JSONObject definition() throws Exception {
        // Events are switched on in runtime_config; events() finds nothing unless they are posted.
        return new JSONObject().put("enabled", true).put("__ctx__", new JSONObject()
                .put("caps", new JSONObject().put("max_session_imps", 10))
                .put("app", new JSONObject().put("runtime_config", new JSONObject()
                        .put("events", new JSONObject().put("enabled", true))
                        .put("error_handling", new JSONObject().put("enabled", false)))));
    }

    /** Clears what an earlier test left in the SDK's statics, then points the SDK at a new stub server. */
    public static StubServer server(String appKey) throws Exception {
        // Reset comes first so no static left by an earlier test still points at an old server.
        reset();
        StubServer server = new StubServer();
        server.start();
        server.pointSdkHere();
        server.putApp(appKey, definition());
        return server;
    }

    /** Leaves the SDK as a fresh process has it: not started, no key, no queued calls, no filter or hook. */
    public static void reset() {
        SdkCore.sdkEnabled = false;
        SdkCore.sdkStopped = false;
        SdkCore.application = null;
        SdkCredentials.reset();
        SdkCredentials.setCallbackListener(null);
        // Calls queued in an earlier test are dropped, not run against the new server.
        TaskExecutors.pendingSerial.clear();
        ActivityTracker.getInstance().getExtraKeys().clear();
    }

    /** init as a host calls it, then waits for the session to start. */
    public static void start(StubServer server, String appKey) throws Exception {
        SdkFacade.init(appKey, appKey + "-secret", RuntimeEnvironment.getApplication());
        await(() -> !events(server, "session_started").isEmpty());
    }

    /** The posted events of this type; a body holds one event or a list of them under "data". */
    public static List<JSONObject> events(StubServer server, String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : server.received("events")) {
            Object data = body.opt("data");
            // A lone event is wrapped so both body shapes go through one loop; a missing data
            // becomes a null entry that optJSONObject skips.
            JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
            for (int i = 0; i < list.length(); i++) {
                JSONObject event = list.optJSONObject(i);
                // optString gives "" when there is no type, which never equals a real type.
                if (event != null && type.equals(event.optString("type"))) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** How many of the server's recorded request lines start with this prefix. */
    public static int requests(StubServer server, String prefix) {
        int count = 0;
        for (String request : server.requests()) {
            if (request.startsWith(prefix)) count++;
        }
        return count;
    }

    /** The promotion ids of the posted promo_imp events, in order. */
    public static List<String> shownIds(StubServer server) {
        List<String> ids = new ArrayList<>();
        for (JSONObject event : events(server, "promo_imp")) {
            // A missing promotion_id is kept as "", so the list still has one entry per
            // impression, in order.
            ids.add(event.optString("promotion_id"));
        }
        return ids;
    }

    /** Opens power mode's login dialog, fills it in and taps LOGIN, then waits for the menu. */
    public static void logIn(String user, String password) throws Exception {
        // Sets the login state directly rather than going through the menu.
        FlowStateHolder.getInstance().setState(new LoginTask(new SessionHolder(FlowStateHolder.getInstance())));
        // The dialog has to be showing before getLatestDialog can return it.
        settle();
        PowerModeLoginTest.login((AlertDialog) ShadowDialog.getLatestDialog(), user, password);
        // The state becoming ViewAction is what marks a finished login.
        await(() -> FlowStateHolder.getInstance().state instanceof ViewAction);
    }

    /** The "__attributes__" of every users call, in order. */
    public static List<JSONObject> userAttributes(StubServer server) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : server.received("users")) {
            JSONObject data = body.optJSONObject("data");
            // Bodies with no data or no "__attributes__" are skipped.
            if (data != null && data.optJSONObject("__attributes__") != null) {
                found.add(data.optJSONObject("__attributes__"));
            }
        }
        return found;
    }

    /**
     * Runs only the main-looper tasks that are already due. The clock never moves, so delayed
     * tasks wait; use awaitTicking for those.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits while the clock runs, so the SDK's once-a-second loops get their turns. */
    public static void awaitTicking(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass moves the clock 250 ms, so four passes cover one second of SDK time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    /** Lets queued SDK work run, for checks that something did not happen. */
    public static void settle() throws Exception {
        // 25 passes of about 20 ms give roughly half a second of real time, with the clock never
        // advanced.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
