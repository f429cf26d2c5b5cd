/*
 * Checks PromotionManager.filterDisplayable, which drops disabled campaigns, campaigns whose cap
 * is used up or that were marked never, and all but one campaign of a shared group. Further tests
 * check that a listed campaign with no stored content is fetched by id and counted before the data
 * is reported fetched, and that AbTestings picks a variant by weight and reports the pick as a
 * goal. Each test starts the SDK against its own stub server.
 */
package app.promo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import abbi.io.abbisdk.CoreTestSupport;
import stubs.StubServer;

/** J13: which listed campaigns stay displayable, and how an A/B test picks its variant. */
@RunWith(RobolectricTestRunner.class)
public class PromotionManagerTest {

    private StubServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Only the fields the filter reads are set: id, enabled and cap.
     */
    private static JSONObject campaign(String id, boolean enabled, int cap) throws Exception {
        return new JSONObject().put("_id", id).put("enabled", enabled).put("cap", cap);
    }

    @Test
    public void disabledCappedNeverAndGroupLosersAreDropped() throws Exception {
        server = CoreTestSupport.server("filter-key");
        CoreTestSupport.start(server, "filter-key");
        JSONObject shown = campaign("11", true, 1);
        JSONObject disabled = campaign("12", false, 1);
        JSONObject capped = campaign("13", true, 1);
        JSONObject never = campaign("14", true, 5);
        JSONObject groupA = campaign("15", true, 1).put("groups", new JSONArray().put("g"));
        JSONObject groupB = campaign("16", true, 1).put("groups", new JSONArray().put("g"));
        // One impression uses up campaign 13's cap of 1.
        SdkDataManager.getInstance().recordImpression("13");
        // Marking campaign 14 with the never link drops it although its cap of 5 is not used up.
        SdkDataManager.getInstance().updatePromotion("14", "abbi://never");

        List<JSONObject> kept = new PromotionManager().filterDisplayable(
                Arrays.asList(shown, disabled, capped, never, groupA, groupB));

        assertTrue(kept.contains(shown));
        assertEquals(2, kept.size());
        // Campaigns 15 and 16 share group g, so exactly one of them is kept; with 11 that makes
        // the two kept.
        assertTrue(kept.contains(groupA) != kept.contains(groupB));
    }

    @Test
    public void aRefreshedCampaignWithNoStoredContentIsFetchedAndTheDataReportedFetched() throws Exception {
        server = CoreTestSupport.server("fresh-key");
        CoreTestSupport.start(server, "fresh-key");
        JSONObject fresh = campaign("41", true, 1).put("revision_id", "1").put("cls", "NATIVE_RATE_US").put("cta", "Rate").put("cta_id", 7);
        server.putCampaign("fresh-key", fresh);
        // Clearing the flag means the await below can only pass once this response has been
        // handled.
        PromoManager.getInstance().dataFetched = false;
        PromotionManager manager = new PromotionManager();

        // The "*" list names campaign 41 with revision 1; nothing stored matches it, so its
        // content is fetched from the server.
        manager.handleCampaignResponse(new JSONObject().put("__ctx__", new JSONObject())
                .put("*", new JSONArray().put(campaign("41", true, 1).put("revision_id", "1"))), true);

        CoreTestSupport.await(() -> PromoManager.getInstance().isDataFetched());
        assertTrue(server.requests().toString().contains("GET /api/promotions/41?"));
        // loadedCount counts the one campaign whose content loaded.
        assertEquals(1, manager.loadedCount.get());
    }

    @Test
    public void anAbTestAssignsAVariantByWeightAndHidesTheOthers() throws Exception {
        server = CoreTestSupport.server("ab-key");
        CoreTestSupport.start(server, "ab-key");
        // Amounts act as weights: 22 holds all 100 and the others 0, so 22 is always picked.
        JSONObject test = new JSONObject()
                .put("21", new JSONObject().put("amount", 0))
                .put("22", new JSONObject().put("amount", 100))
                .put("control", new JSONObject().put("amount", 0));

        AbTestings abTestings = new AbTestings(new JSONObject().put("welcome", test));

        // getVariants lists the campaigns to hide: 21 lost, and control is not a campaign, so only
        // "21" is listed.
        assertEquals(Collections.singletonList("21"), abTestings.getVariants());
        assertEquals("welcome", abTestings.findTestByVariant("22"));
        CoreTestSupport.await(() -> !CoreTestSupport.events(server, "goal").isEmpty());
        JSONObject reported = CoreTestSupport.events(server, "goal").get(0);
        // The pick is reported as a goal named after the test, with the chosen campaign in its
        // attributes.
        assertEquals("abtest_welcome", reported.getString("goal_id"));
        assertEquals("22", reported.getJSONObject("__attributes__").getString("campaign"));
    }
}
