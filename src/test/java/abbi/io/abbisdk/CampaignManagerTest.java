package abbi.io.abbisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.promo.PromoManager;
import app.promo.SdkDataManager;
import event.CampaignEvent;
import stubs.StubServer;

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

    private static JSONObject summary(String id, boolean enabled) throws Exception {
        return new JSONObject().put("_id", Long.parseLong(id)).put("revision_id", "1").put("enabled", enabled)
                .put("cap", 1).put("priority", 1).put("trigger", 1).put("name", "campaign " + id);
    }

    private static JSONObject segment(String expression) throws Exception {
        return new JSONObject().put("filter", new JSONObject().put("expression", expression));
    }

    private List<String> shownIds() {
        List<String> ids = new ArrayList<>();
        for (JSONObject event : CoreTestSupport.events(server, "promo_imp")) {
            ids.add(event.optString("promotion_id"));
        }
        return ids;
    }

    @Test
    public void theMatchingStaticCampaignIsShownAndItsCtaReported() throws Exception {
        server = CoreTestSupport.server("decide-key");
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
        CoreTestSupport.start(server, "decide-key");
        SdkFacade.setSessionProperty("plan", "gold");
        for (String id : new String[]{"31", "32", "33"}) {
            server.putCampaign("decide-key", new JSONObject().put("_id", id).put("revision_id", "1")
                    .put("cls", "NATIVE_RATE_US").put("cta", "Rate").put("cta_id", 7));
        }
        final JSONObject list = new JSONObject()
                .put("__ctx__", new JSONObject().put("promotions", new JSONObject()
                        .put("31", segment("APP(plan) == 'gold'"))
                        .put("32", segment(""))
                        .put("33", segment("APP(plan) == 'silver'"))))
                .put("*", new JSONArray().put(summary("31", true)).put(summary("32", false)).put(summary("33", true)));

        PromoManager.getInstance().setPromoData2(list, false);

        CoreTestSupport.await(() -> shownIds().contains("31") && heard.contains("shown 31"));
        CoreTestSupport.settle();
        assertEquals(Collections.singletonList("31"), shownIds());

        CampaignManager.getInstance().promotionRunner.onCtaSelected(7, "abbi://never", "31");
        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "promo_clk").isEmpty() && heard.size() > 1);
        assertEquals("abbi://never", CoreTestSupport.events(server, "promo_clk").get(0).getString("clk_type"));
        assertEquals("abbi://never", SdkDataManager.getInstance().getPromotionStatus("31"));
        assertTrue(heard.get(1).startsWith("dismissed 31"));
    }
}
