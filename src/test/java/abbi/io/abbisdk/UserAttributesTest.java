/*
 * Sets a user property and a session property, then sends goals to produce traffic. It folds the
 * attributes of every recorded users call into one object to see the latest value of each key.
 * After clearProperty, the key must reach the server as an explicit JSON null rather than being
 * dropped.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.StubServer;

/** J04: user and session properties are sent in the users call; clearProperty sends the property as null. */
@RunWith(RobolectricTestRunner.class)
public class UserAttributesTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void propertiesAreSentInTheUsersCallAndClearedOnes() throws Exception {
        server = CoreTestSupport.server("attr-key");
        CoreTestSupport.start(server, "attr-key");

        SdkFacade.setUserProperty("plan", "gold");
        SdkFacade.setSessionProperty("screen", "home");
        SdkFacade.trackEvent("bought", null);
        CoreTestSupport.await(() -> merged().has("plan") && merged().has("screen"));
        assertEquals("gold", merged().getString("plan"));
        assertEquals("home", merged().getString("screen"));
        // The user property is also expected in UserData's session data under the same key.
        assertEquals("gold", UserData.getInstance().getSessionData().get("plan"));

        SdkFacade.clearProperty("plan");
        SdkFacade.trackEvent("bought-again", null);
        CoreTestSupport.await(() -> merged().isNull("plan"));
        // isNull is true both for a missing key and for a JSON null. has() therefore separates the
        // two cases and requires the key to be present with a null value.
        assertTrue(merged().has("plan"));
    }

    /** All users calls' attributes, later calls over earlier ones. */
    private JSONObject merged() throws Exception {
        // put replaces an existing key, so later calls win: plan gold followed by plan null merges
        // to plan null.
        JSONObject all = new JSONObject();
        List<JSONObject> calls = CoreTestSupport.userAttributes(server);
        for (JSONObject attributes : calls) {
            for (java.util.Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                all.put(key, attributes.get(key));
            }
        }
        return all;
    }
}
