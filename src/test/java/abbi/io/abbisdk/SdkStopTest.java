/*
 * Covers stopping and restarting the SDK, and the codes setLogLevel accepts. Each test creates its
 * own stub server. tearDown resets the SDK, points it back at the stub, and restores the
 * production environment and disabled logging so later tests are unaffected.
 */
package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** J02: flush stops the SDK; a stopped SDK drops restarts; setLogLevel's codes switch hosts and logs. */
@RunWith(RobolectricTestRunner.class)
public class SdkStopTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
        CoreTestSupport.reset();
        // Needed because setLogLevel can move the API hosts away from the stub.
        server.pointSdkHere();
        ApiClient.environment = "PRODUCTION";
        SdkLog.enabled = false;
    }

    @Test
    public void flushPostsSessionStoppedAndAStoppedSdkIgnoresRestarts() throws Exception {
        server = CoreTestSupport.server("stop-key");
        CoreTestSupport.start(server, "stop-key");

        SdkFacade.flush();
        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "session_stopped").isEmpty());
        assertTrue(SdkCore.isStopped());
        // The count is taken only once the stub has gone quiet, so any later request must come
        // from the calls below.
        int requests = quiesce();
        SdkFacade.enableDebug();
        SdkFacade.trackEvent("after-stop", null);
        CoreTestSupport.settle();
        // A stopped SDK sends nothing for enableDebug or trackEvent.
        assertEquals(requests, server.requests().size());
    }

    @Test
    public void enableDebugRestartsOnlyAfterThirtySecondsOfSession() throws Exception {
        server = CoreTestSupport.server("restart-key");
        CoreTestSupport.start(server, "restart-key");

        SdkFacade.enableDebug();
        CoreTestSupport.settle();
        // A fresh session is younger than thirty seconds, so enableDebug makes no second apps
        // request.
        assertEquals(1, appsRequests());

        // Moving the start back 31 seconds makes the session older than thirty seconds, so
        // enableDebug now fetches the app again and starts a second session.
        UserData.getInstance().sessionStartMillis -= 31000;
        SdkFacade.enableDebug();
        CoreTestSupport.await(() -> appsRequests() == 2);
        // The restarted session starts before the test's statics are reset.
        CoreTestSupport.await(() -> CoreTestSupport.events(server, "session_started").size() == 2);
    }

    /** Requests the SDK launched may still be arriving: waits until none comes, and counts them. */
    private int quiesce() throws Exception {
        int requests;
        // Repeats settle until one pass sees no new request.
        do {
            requests = server.requests().size();
            CoreTestSupport.settle();
        } while (requests != server.requests().size());
        return requests;
    }

    private int appsRequests() {
        int count = 0;
        for (String request : server.requests()) {
            // The prefix match counts only app-definition GETs that carry a query.
            if (request.startsWith("GET /api/apps?")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void setLogLevelCodesSwitchHostsAndLogs() throws Exception {
        server = CoreTestSupport.server("level-key");

        // Code 42 points the real-time API at the stub, code 0 at the QA hosts, and 1739 turns SDK
        // logging on; each code is checked only by these effects.
        SdkFacade.setLogLevel(42);
        assertEquals(server.url("api/"), ApiClient.rtApiUrl);

        SdkFacade.setLogLevel(0);
        assertEquals("https://qa-rtapi.zeph.example/api/", ApiClient.rtApiUrl);
        assertEquals("https://qa-stats.zeph.example/api/", ApiClient.statsServerUrl);

        SdkFacade.setLogLevel(1739);
        assertTrue(SdkLog.enabled);
    }
}
