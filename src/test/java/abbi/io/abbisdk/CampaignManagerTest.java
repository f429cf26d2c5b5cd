/*
 * Checks the SDK's decide loop against three campaigns on a stub server: one enabled and matching
 * the session's plan, one disabled, and one enabled for another plan. The loop should post an
 * impression only for the matching campaign, and the host's listener should hear it shown.
 * Selecting that campaign's CTA should then post promo_clk, record the CTA's link as the promotion
 * status, and tell the listener it was dismissed. The SDK's singletons carry the shared state, so
 * server() must reset them before the session starts.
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
import java.util.List;

import app.promo.SdkDataManager;
import event.CampaignEvent;
import stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

/**
 * J14 and J10: the decide loop shows the static campaign whose segment matches, not the disabled
 * or out-of-segment ones; the host hears it shown, and after a CTA, dismissed.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignManagerTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * cta_id 7 is the id that onCtaSelected passes later, so the click is matched to this
     * campaign's CTA.
     */
    private static JSONObject campaign(String id, boolean enabled, String segment) throws Exception {
        return new JSONObject().put("_id", id).put("revision_id", "1").put("enabled", enabled).put("cap", 1)
                .put("priority", 1).put("trigger", 1).put("name", "campaign " + id)
                .put("filter", new JSONObject().put("expression", segment))
                .put("cls", "NATIVE_RATE_US").put("cta", "Rate").put("cta_id", 7);
    }

    @Test
    public void theMatchingStaticCampaignIsShownAndItsCtaReported() throws Exception {
        server = CoreTestSupport.server("decide-key");
        // The list is synchronized because the waits below read it while the listener adds to it.
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        SdkFacade.setListener(new SdkFacade.CampaignListener() {
            @Override
            public void onCampaignShown(CampaignEvent event) {
                heard.add("shown " + event.campaignId);
            }

            @Override
            public void onPermissionRequested(CampaignEvent event, String permission, String[] permissions, SdkFacade.SdkMarker marker) {
            }

            @Override
            public void onCampaignDismissed(CampaignEvent event) {
                heard.add("dismissed " + event.campaignId + " " + event.value);
            }
        });
        // Only 31 matches the "gold" plan set below; 32 is disabled and has an empty filter, and
        // 33 wants "silver".
        server.putCampaign("decide-key", campaign("31", true, "APP(plan) == 'gold'"));
        server.putCampaign("decide-key", campaign("32", false, ""));
        server.putCampaign("decide-key", campaign("33", true, "APP(plan) == 'silver'"));
        // Robolectric drops the loopers' queues between tests, so a decide loop an earlier test
        // started is gone although its runnable is still set; clear it so the session restarts it.
        CampaignManager.getInstance().stopRepost();
        CoreTestSupport.start(server, "decide-key");
        // The property is set after the session starts, so the decide loop only sees it on a later
        // tick.
        SdkFacade.setSessionProperty("plan", "gold");

        // awaitTicking advances the main looper 250 ms per round, so the SDK's once-a-second loop
        // gets to run.
        CoreTestSupport.awaitTicking(() -> CoreTestSupport.shownIds(server).contains("31") && heard.contains("shown 31"));
        // Eight more rounds move the clock two seconds, which gives later decide ticks the chance
        // to show 32, 33 or a repeat of 31 before the assert.
        for (int i = 0; i < 8; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(20);
        }
        assertEquals(Collections.singletonList("31"), CoreTestSupport.shownIds(server));

        CampaignManager.getInstance().promotionRunner.onCtaSelected(7, "abbi://never", "31");
        CoreTestSupport.awaitTicking(() -> !CoreTestSupport.events(server, "promo_clk").isEmpty() && heard.size() > 1);
        // The clk_type of promo_clk carries the link that was passed to onCtaSelected.
        assertEquals("abbi://never", CoreTestSupport.events(server, "promo_clk").get(0).getString("clk_type"));
        assertEquals("abbi://never", SdkDataManager.getInstance().getPromotionStatus("31"));
        // Index 1 is checked because index 0 holds "shown 31".
        assertTrue(heard.get(1).startsWith("dismissed 31"));
    }
}
