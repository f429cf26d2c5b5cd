package abbi.io.abbisdk;

import static abbi.io.abbisdk.CoreTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.promo.PromoManager;
import promotion.Campaign;
import promotion.CampaignEnums;
import stubs.StubServer;

/** J07: setTag triggers the campaign indexed under the key, once the campaigns are fetched. */
@RunWith(RobolectricTestRunner.class)
public class SetTagTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = CoreTestSupport.server("tag-key");
        // setTag looks the campaign up by this key, "summer".
        server.putCampaign("tag-key", new JSONObject().put("_id", "101").put("revision_id", "1")
                .put("enabled", true).put("cap", -1).put("cls", "PROMOTION_BUILDER").put("key", "summer"));
        // The campaign store and the pending id live in singletons. Clearing them keeps
        // triggered() from seeing another test's state.
        PromoManager.getInstance().reset();
        CampaignManager.getInstance().pendingCampaignId = null;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void setTagTriggersTheCampaignUnderItsKeyAfterDataFetched() throws Exception {
        SdkFacade.init("tag-key", "tag-secret", RuntimeEnvironment.getApplication());
        // Set before the campaigns arrive: kept, then replayed on DATA_FETCHED.
        SdkFacade.setTag("summer", null);
        // The tag is only replayed once the campaigns are fetched, so the trigger is awaited after
        // that.
        await(() -> PromoManager.getInstance().isDataFetched());
        await(() -> triggered("101"));

        // With a deep link the link is opened first and the campaign queued through a safe-start link.
        CampaignManager.getInstance().pendingCampaignId = null;
        CampaignManager.getInstance().triggerType = null;
        Campaign shown = PromoManager.getInstance().getCampaign("101");
        if (shown != null) {
            shown.getState().setLaunchType(null);
        }
        SdkFacade.setTag("summer", "shop://summer/sale");
        // Robolectric records the activities started from the application here.
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        final Intent[] opened = new Intent[1];
        await(() -> (opened[0] = app.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("shop://summer/sale", opened[0].getDataString());
        // No package is set, so the link is an implicit intent that any handler of the scheme may
        // open.
        assertNull(opened[0].getPackage());
        // The campaign is still triggered after the link has opened.
        await(() -> triggered("101"));
    }

    @Test
    public void anIdTriggeredBeforeTheStartIsFetchedOnceAcrossAReload() throws Exception {
        // Asked for before init: kept until the app data is applied, then fetched. The id is not
        // in the app's campaign list, so only this trigger asks for it.
        ActivityTracker.getInstance().started = false;
        // Because started is false, this id is kept until the app data is applied instead of being
        // fetched now.
        SdkCore.triggerCampaignById("202");
        CoreTestSupport.start(server, "tag-key");
        await(() -> CoreTestSupport.requests(server, "GET /api/promotions/202?") == 1);

        // A language change restarts the SDK, which loads the app data and its session again.
        SdkFacade.setLanguage("fr");
        await(() -> CoreTestSupport.events(server, "session_started").size() == 2);
        // Settling gives a second fetch, if the restart replayed the id, time to be counted.
        CoreTestSupport.settle();
        // The kept id is fetched once. The restart does not replay it.
        assertEquals(1, CoreTestSupport.requests(server, "GET /api/promotions/202?"));
    }

    /** The campaign is queued as an API trigger, or already shown as one. */
    private static boolean triggered(String id) {
        CampaignManager manager = CampaignManager.getInstance();
        // A trigger counts while it is still pending as TRIGGER_API, or once it has been handed to
        // the campaign's state.
        if (id.equals(manager.pendingCampaignId) && manager.triggerType == CampaignEnums.LaunchType.TRIGGER_API) {
            return true;
        }
        Campaign campaign = PromoManager.getInstance().getCampaign(id);
        return campaign != null && campaign.getState().getLaunchType() == CampaignEnums.LaunchType.TRIGGER_API;
    }
}
