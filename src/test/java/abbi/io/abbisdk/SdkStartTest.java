/*
 * Robolectric tests that start the SDK against a StubServer and check what it requests and
 * applies. Each test creates a server for one key, may store an app definition for it, starts the
 * SDK, then reads the server's recorded requests and events and the ActivityTracker singleton's
 * config. The SDK keeps shared state through singletons such as ActivityTracker and
 * SdkCredentials, so tearDown resets it after every test.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;

import app.promo.HttpCallback;
import stubs.StubServer;

/** J01: init with a key and secret fetches the app definition, applies it and starts the session. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    /**
     * Every test assigns this before anything else, because tearDown stops it unconditionally.
     */
    private StubServer server;

    @After
    public void tearDown() {
        // The server stops before the reset, so the next test starts with a fresh server and
        // cleared SDK state.
        server.stop();
        CoreTestSupport.reset();
    }

    @Test
    public void initFetchesAppsAppliesDefinitionAndPostsSessionStarted() throws Exception {
        server = CoreTestSupport.server("start-key");
        JSONObject definition = CoreTestSupport.definition();
        // Three differs from the default of 10 (checked in the next test), so the assertion below
        // proves the fetched definition was applied.
        definition.getJSONObject("__ctx__").getJSONObject("caps").put("max_session_imps", 3);
        server.putApp("start-key", definition);

        CoreTestSupport.start(server, "start-key");

        List<String> requests = server.requests();
        // The apps fetch must be the first request, and it already carries a session id.
        assertTrue(requests.get(0).startsWith("GET /api/apps?"));
        assertTrue(requests.get(0).contains("session_id="));
        assertEquals(3, ActivityTracker.getInstance().getAppConfig().getCaps().getInt("max_session_imps"));
        JSONObject started = CoreTestSupport.events(server, "session_started").get(0);
        assertEquals("player", started.getString("mode"));
        // The stored credentials are the Base64 of key and secret joined by a colon.
        assertEquals("start-key:start-key-secret", new String(Base64.decode(SdkCredentials.getEncodedCredentials(), Base64.DEFAULT), Charset.forName("UTF-8")));
    }

    @Test
    public void aDefinitionWithoutCapsGetsDefaultCapsAndLoadsTheCampaignList() throws Exception {
        server = CoreTestSupport.server("nocaps-key");
        JSONObject definition = CoreTestSupport.definition();
        // With caps removed, the assertions below expect the defaults: 10 impressions per session
        // and an imps_delta of 30000.
        definition.getJSONObject("__ctx__").remove("caps");
        server.putApp("nocaps-key", definition);

        CoreTestSupport.start(server, "nocaps-key");

        assertTrue(server.requests().toString().contains("GET /api/promotions?"));
        assertEquals(10, ActivityTracker.getInstance().getAppConfig().getCaps().getInt("max_session_imps"));
        assertEquals(30000, ActivityTracker.getInstance().getAppConfig().getCaps().getInt("imps_delta"));
    }

    @Test
    public void callsMadeBeforeInitAreQueuedAndReplayed() throws Exception {
        server = CoreTestSupport.server("queue-key");

        SdkFacade.setUserProperty("plan", "gold");
        CoreTestSupport.settle();
        // No request after settling shows the call was held rather than sent before init.
        assertTrue(server.requests().isEmpty());

        CoreTestSupport.start(server, "queue-key");
        // Replay is asynchronous, so wait until the user attribute reaches the server.
        CoreTestSupport.await(() -> !CoreTestSupport.userAttributes(server).isEmpty());
        assertEquals("gold", CoreTestSupport.userAttributes(server).get(0).getString("plan"));
    }

    @Test
    public void aDisabledAppStartsNoSession() throws Exception {
        server = CoreTestSupport.server("off-key");
        server.putApp("off-key", new JSONObject().put("enabled", false).put("__ctx__", new JSONObject()));

        // Calls init directly with its own secret.
        SdkFacade.init("off-key", "off-secret", RuntimeEnvironment.getApplication());
        CoreTestSupport.await(() -> !server.requests().isEmpty());
        CoreTestSupport.settle();

        // Exactly one request, the apps fetch, means nothing was sent once the app came back
        // disabled.
        assertEquals(1, server.requests().size());
        assertTrue(server.received("events").isEmpty());
        assertFalse(ActivityTracker.getInstance().isStarted());
    }

    /** A request the server refuses (here a campaign it doesn't have) reports the server's status. */
    @Test
    public void aRefusedRequestReportsItsStatus() throws Exception {
        server = CoreTestSupport.server("refused-key");
        // A one-slot array lets the anonymous callback hand the error back to the test.
        final Error[] heard = new Error[1];
        // Calling doInBackground directly runs the request on the test thread, so the callback has
        // run by the next statement.
        new Task(new URL(server.url("api/promotions/none")), null, new JSONObject(), Task.HttpMethod.GET, false, "refused-key", new HttpCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                heard[0] = error;
            }
        }).doInBackground();

        // The error message is the HTTP status code as text.
        assertEquals("404", heard[0].getMessage());
    }
}
