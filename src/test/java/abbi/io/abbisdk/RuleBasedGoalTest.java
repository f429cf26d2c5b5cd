/*
 * Checks rule-based goals that the SDK polls from the app definition. The test puts two send_goal
 * actions into the definition's __ctx__.app.actions, starts the SDK, then changes a session
 * attribute and tracks events. It reads back the goal events the stub received, filtered by
 * goal_id. tick advances the main looper while giving background work real time, so polling runs
 * between the checks.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * J17: the app definition's rule-based goals are polled; APP() reads the user's attributes and
 * GOAL_COUNT() the tracked events, and a goal sends its event once, when it turns true.
 */
@RunWith(RobolectricTestRunner.class)
public class RuleBasedGoalTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A send_goal action with empty attributes; expression is the rule that gets polled.
     */
    private static JSONObject goal(String id, String expression) throws Exception {
        return new JSONObject().put("type", "send_goal").put("goal_id", id).put("expression", expression)
                .put("attributes", new JSONObject());
    }

    private List<JSONObject> goals(String id) {
        List<JSONObject> found = CoreTestSupport.events(server, "goal");
        // Keeps only events whose goal_id equals the id, so events without a goal_id are dropped
        // too.
        found.removeIf(event -> !id.equals(event.optString("goal_id")));
        return found;
    }

    /** Lets the clock run for this long, polling included. */
    private static void tick(int millis) throws Exception {
        // Runs millis/250 steps, each of 250 ms of looper time and 20 ms of real sleep. tick(2000)
        // is 8 steps, and any remainder under 250 ms is dropped.
        for (int i = 0; i < millis / 250; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
    }

    @Test
    public void goalsFireOnceWhenAttributesAndEventsMakeThemTrue() throws Exception {
        server = CoreTestSupport.server("rbg-key");
        JSONObject definition = CoreTestSupport.definition();
        definition.getJSONObject("__ctx__").getJSONObject("app").put("actions", new JSONArray()
                .put(goal("gold-user", "APP(tier) == 'gold'"))
                .put(goal("two-signups", "GOAL_COUNT(rbg-signup) >= 2")));
        server.putApp("rbg-key", definition);
        CoreTestSupport.start(server, "rbg-key");

        SdkFacade.setSessionProperty("tier", "silver");
        SdkFacade.trackEvent("rbg-signup", null);
        // The tracked event itself reaches the stub as a goal event with goal_id rbg-signup.
        // Waiting for it makes sure the first signup has been sent before polling is checked.
        CoreTestSupport.awaitTicking(() -> !goals("rbg-signup").isEmpty());
        // With tier silver and a single signup neither rule holds, so two seconds of polling must
        // send nothing.
        tick(2000);
        assertEquals(0, goals("gold-user").size());
        assertEquals(0, goals("two-signups").size());

        SdkFacade.setSessionProperty("tier", "gold");
        SdkFacade.trackEvent("rbg-signup", null);
        // Tier gold and a second signup make both rules true.
        CoreTestSupport.awaitTicking(() -> !goals("gold-user").isEmpty() && !goals("two-signups").isEmpty());
        assertEquals("RBG", goals("gold-user").get(0).getString("trigger"));

        // Still true on the next polls: no second event.
        tick(3000);
        assertEquals(1, goals("gold-user").size());
        assertEquals(1, goals("two-signups").size());
    }
}
