package app.promo;

import static abbi.io.abbisdk.CoreTestSupport.await;
import static abbi.io.abbisdk.CoreTestSupport.awaitTicking;
import static abbi.io.abbisdk.CoreTestSupport.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import abbi.io.abbisdk.CoreTestSupport;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.UserData;
import example.ExampleActivity;
import stubs.StubServer;

/** J12: a deep link in the intent that starts an activity runs its command, once per intent. */
@RunWith(RobolectricTestRunner.class)
public class DeepLinkHandlerTest {

    /**
     * start() swaps the app key into this prefix, so each link names the key whose SDK should
     * handle it.
     */
    private static final String SCHEME = "com.walkme.link-key://sdk/";

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("link-key");
        // The activity callbacks go to this test's Application.
        SdkCore.activityCallbacks = null;
        // In the app's list, shown only when asked for.
        server.putCampaign("link-key", new JSONObject().put("_id", "77").put("revision_id", "1").put("enabled", true)
                .put("cap", -1).put("cls", "NATIVE_RATE_US").put("cta", "Rate").put("cta_id", 7).put("key", "autumn"));
        CoreTestSupport.start(server, "link-key");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void eachPathRunsItsCommandOncePerIntent() throws Exception {
        start("set_user_attribute?plan=gold");
        // The attribute reaches the server after the activity starts, so the test waits for the
        // users request instead of asserting at once.
        await(() -> server.received("users").toString().contains("\"plan\":\"gold\""));

        // A campaign the list loaded is shown by the next decide pass, with no second request; an unknown id
        // shows nothing.
        await(() -> PromoManager.getInstance().isDataFetched());
        // Loading the list already fetched campaign 77 once, so triggering it later must not raise
        // this count.
        assertEquals(1, CoreTestSupport.requests(server, "GET /api/promotions/77"));
        start("trigger_campaign/79");
        // The server holds no campaign 79, so the id is requested once and nothing can be shown
        // for it.
        await(() -> CoreTestSupport.requests(server, "GET /api/promotions/79") == 1);
        ActivityController<ExampleActivity> trigger = start("trigger_campaign/77");
        awaitTicking(() -> CoreTestSupport.shownIds(server).contains("77"));
        assertFalse(CoreTestSupport.shownIds(server).contains("79"));

        // The same intent starting the activity again is not handled a second time.
        trigger.pause().stop().restart().start().resume();
        settle();
        // No trigger is left pending and 77 is not fetched again, which shows the restarted
        // activity did not handle the intent a second time.
        assertNull(abbi.io.abbisdk.CampaignManager.getInstance().pendingTriggerId);
        assertEquals(1, CoreTestSupport.requests(server, "GET /api/promotions/77"));

        // A link whose scheme names another app key is ignored.
        start("trigger_campaign/78", "other-key");
        settle();
        assertEquals(0, CoreTestSupport.requests(server, "GET /api/promotions/78"));

        // set_user_id identifies the user; it does not clear a property named after the id.
        start("set_user_id/ann-42");
        await(() -> "ann-42".equals(UserData.getInstance().getAppUserId()));
    }

    private static ActivityController<ExampleActivity> start(String command) {
        return start(command, "link-key");
    }

    private static ActivityController<ExampleActivity> start(String command, String appKey) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SCHEME.replace("link-key", appKey) + command));
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup();
    }
}
