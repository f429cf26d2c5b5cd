/*
 * Starts the SDK against a stub server and reads back the event bodies it posts. One test sends a
 * purchase with properties and checks the goal body, then lists goal as a tracked key and expects
 * no further goal post. The other registers a host callback before the start and expects both the
 * goal body and the session_started body to reach it.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.promo.JsonCallback;
import stubs.StubServer;

/** J08 and J10: trackEvent posts the event and hands it to the host's callback; the filter suppresses. */
@RunWith(RobolectricTestRunner.class)
public class TrackEventTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void trackEventPostsAGoalUntilItsTypeIsFiltered() throws Exception {
        server = CoreTestSupport.server("track-key");
        CoreTestSupport.start(server, "track-key");

        Map<String, Object> properties = new HashMap<>();
        // The property is expected nested under __attributes__ with its integer type kept, since
        // the assertion reads it with getInt.
        properties.put("sum", 3);
        SdkFacade.trackEvent("purchase", properties);
        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "goal").isEmpty());
        JSONObject goal = CoreTestSupport.events(server, "goal").get(0);
        assertEquals("purchase", goal.getString("goal_id"));
        assertEquals("API", goal.getString("trigger"));
        assertEquals(3, goal.getJSONObject("__attributes__").getInt("sum"));

        // Listing goal here suppresses goal events. After settle the count therefore stays at the
        // single purchase goal sent above.
        SdkFacade.setTrackedKeys(Collections.singletonList("goal"));
        SdkFacade.trackEvent("filtered", null);
        CoreTestSupport.settle();
        assertEquals(1, CoreTestSupport.events(server, "goal").size());
    }

    @Test
    public void theHostCallbackGetsEveryEventBody() throws Exception {
        server = CoreTestSupport.server("hook-key");
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        SdkFacade.setCallback(new JsonCallback() {
            @Override
            public void onResult(String status, JSONObject data) {
                // optString yields an empty string when goal_id is missing, so the session event
                // is recorded as "session_started:" with nothing after the colon.
                seen.add(status + ":" + data.optString("goal_id"));
            }
        });
        // The callback is set before start so that the session_started body sent during the start
        // is captured too.
        CoreTestSupport.start(server, "hook-key");

        SdkFacade.trackEvent("opened", null);
        CoreTestSupport.await(() -> seen.contains("goal:opened"));
        assertTrue(seen.contains("session_started:"));
    }
}
