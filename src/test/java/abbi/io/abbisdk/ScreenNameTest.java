package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.StubServer;

/** J05: setScreenName names the current screen and reports the change as a view_transition. */
@RunWith(RobolectricTestRunner.class)
public class ScreenNameTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start();
        server.pointSdkHere();
        server.putApp("screen-key", new JSONObject().put("enabled", true).put("__ctx__", new JSONObject().put("caps", new JSONObject())
                .put("app", new JSONObject().put("runtime_config", new JSONObject()
                        .put("events", new JSONObject().put("enabled", true))
                        .put("error_handling", new JSONObject().put("enabled", false))))));
        SdkFacade.init("screen-key", "screen-secret", RuntimeEnvironment.getApplication());
        await(() -> !events("session_started").isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setScreenNameSendsViewTransitionOnlyWhenTheScreenChanges() throws Exception {
        SdkFacade.setScreenName("Cart(2)");
        await(() -> !events("view_transition").isEmpty());
        JSONObject first = events("view_transition").get(0);
        assertEquals("Cart[2]", first.getString("to_view"));
        assertEquals("AB_START", first.getString("from_view"));

        SdkFacade.setScreenName("Cart(2)");
        SdkFacade.setScreenName("Checkout");
        await(() -> events("view_transition").size() >= 2);
        Thread.sleep(300);
        List<JSONObject> transitions = events("view_transition");
        assertEquals(2, transitions.size());
        JSONObject second = transitions.get(0).getString("to_view").equals("Checkout") ? transitions.get(0) : transitions.get(1);
        assertEquals("Checkout", second.getString("to_view"));
        assertEquals("Cart[2]", second.getString("from_view"));
    }

    /** The posted events of this type; a body holds one event or a list of them under "data". */
    private List<JSONObject> events(String type) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject body : server.received("events")) {
            Object data = body.opt("data");
            JSONArray list = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data != null ? data : body);
            for (int i = 0; i < list.length(); i++) {
                JSONObject event = list.optJSONObject(i);
                if (event != null && type.equals(event.optString("type"))) {
                    found.add(event);
                }
            }
        }
        return found;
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
