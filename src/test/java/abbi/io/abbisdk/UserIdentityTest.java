package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** J03: setUserId identifies the user; the id travels as app_user_id, not as the language. */
@RunWith(RobolectricTestRunner.class)
public class UserIdentityTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void setUserIdSendsTheIdAsAppUserId() throws Exception {
        server = CoreTestSupport.server("id-key");
        CoreTestSupport.start(server, "id-key");

        SdkFacade.setUserId("user-42");
        SdkFacade.trackEvent("signed-in", null);

        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "goal").isEmpty());
        JSONObject goal = CoreTestSupport.events(server, "goal").get(0);
        assertEquals("user-42", goal.getString("app_user_id"));
        assertNotEquals("user-42", goal.optString("language"));
    }
}
