/*
 * Checks that setScreenName sends a view_transition only when the screen name changes. The SDK is
 * started against a stub and its view state is reset, so the first transition starts from
 * AB_START. Events are read back from the stub's requests.
 */
package abbi.io.abbisdk;

import static abbi.io.abbisdk.CoreTestSupport.await;
import static abbi.io.abbisdk.CoreTestSupport.events;
import static abbi.io.abbisdk.CoreTestSupport.settle;
import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubs.StubServer;

/** J05: setScreenName names the current screen and reports the change as a view_transition. */
@RunWith(RobolectricTestRunner.class)
public class ScreenNameTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("screen-key");
        CoreTestSupport.start(server, "screen-key");
        SdkCore.getInstance().resetViewState();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setScreenNameSendsViewTransitionOnlyWhenTheScreenChanges() throws Exception {
        SdkFacade.setScreenName("Cart(2)");
        await(() -> !events(server, "view_transition").isEmpty());
        JSONObject first = events(server, "view_transition").get(0);
        // Parentheses in the name are sent as square brackets, so Cart(2) becomes Cart[2].
        assertEquals("Cart[2]", first.getString("to_view"));
        assertEquals("AB_START", first.getString("from_view"));

        // Repeating the current name sends nothing, so only Checkout adds a transition.
        SdkFacade.setScreenName("Cart(2)");
        SdkFacade.setScreenName("Checkout");
        await(() -> events(server, "view_transition").size() >= 2);
        // settle gives any extra event time to arrive before the exact count of 2 is checked.
        settle();
        List<JSONObject> transitions = events(server, "view_transition");
        assertEquals(2, transitions.size());
        // The two events can be in either order in the stub's log, so the Checkout one is picked
        // by its to_view.
        JSONObject second = transitions.get(0).getString("to_view").equals("Checkout") ? transitions.get(0) : transitions.get(1);
        assertEquals("Checkout", second.getString("to_view"));
        assertEquals("Cart[2]", second.getString("from_view"));
    }
}
